package app.cloud.sdk.config.api

/** The path of a config version of the given type (1 database, 2 file, 3 directory). */
interface DirConfig {
    /**
     * type is 1, 2 or 3, as listed above.
     */
    fun configPath(configId: String, version: Int, type: Int): String
}

package lib.core.cloud.config.api

import app.cloud.sdk.config.api.DirConfig

/** Where configs are kept on the device; configPath is configFilePath with no suffix. */
interface ConfigStorage : DirConfig {

    /** type 1: database, 2: file, 3: directory, anything else: a temporary file ending in [suffix] */
    fun configFilePath(configId: String, version: Int, type: Int, suffix: String = "temp"): String

    /**
     * Always passes the default "temp" suffix, which affects only the temporary-file types.
     */
    override fun configPath(configId: String, version: Int, type: Int) = configFilePath(configId, version, type)
}

package app.cloud

/**
 * The cloud-config server of each environment, set by the app: [url] answers checks for updates,
 * and a config's body is fetched from "[configUrl]/code/version".
 */
enum class CloudEnv {
    TEST, RELEASE;

    /**
     * Empty until the app sets it; volatile so the background checks see the value that was set.
     */
    @Volatile
    var url: String = ""

    @Volatile
    var configUrl: String = ""
}

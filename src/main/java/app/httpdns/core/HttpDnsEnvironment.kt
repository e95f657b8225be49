package app.httpdns.core

import java.util.Locale

/** The server environment the SDK talks to. */
enum class ApiEnv { RELEASE, TEST, DEV }

/** True for every environment but RELEASE. */
fun ApiEnv.isDebug(): Boolean = this != ApiEnv.RELEASE

/**
 * Where HTTPDNS sends its requests: the api environment,
 * the server's base url from the config (scheme://host[:port]) and the region sent with lookups.
 */
class HttpDnsEnvironment @JvmOverloads constructor(
    private val apiEnv: ApiEnv,
    private val serverHost: String,
    private val region: String = Locale.getDefault().country
) {
    fun apiEnv() = apiEnv

    fun serverHost() = serverHost

    /**
     * Defaults to the device locale's country as read at construction: empty for a locale without
     * a country, and later locale changes are not seen.
     */
    fun region() = region
}

package httpdns.core

/**
 * HTTPDNS settings: the switch, the server's base url (scheme://host[:port]), the hosts always
 * looked up through HTTPDNS, and the app facts sent with lookups and in Route-Data.
 */
class DnsConfig @JvmOverloads constructor(
    private val enabled: Boolean = false,
    private val serverHost: String = "",
    private val innerWhiteList: List<String> = emptyList(),
    private val appId: String = "",
    private val appVersion: String = "",
    private val aug: String = "",
    private val dnUnitSetEnabled: Boolean = true
) {
    fun isEnabled() = enabled

    /**
     * Returns the same switch as isEnabled.
     */
    fun isHttpDnsEnabled() = enabled

    fun serverHost() = serverHost

    fun innerWhiteList() = innerWhiteList

    fun appId() = appId

    fun appVersion() = appVersion

    fun aug() = aug

    /**
     * Defaults to true, while the HTTPDNS switch itself defaults to off.
     */
    fun isDnUnitSetEnabled() = dnUnitSetEnabled
}

package com.heytap.httpdns.allnet

import app.httpdns.core.ApiEnv
import app.httpdns.core.HttpDnsEnvironment

/** ALLNET settings: the switch, the app's credentials and the ALLNET server's environment. */
class AllnetDnsConfig @JvmOverloads constructor(
    private val enabled: Boolean = false,
    private val appId: String = "",
    private val appSecret: String = "",
    private val env: HttpDnsEnvironment = HttpDnsEnvironment(ApiEnv.RELEASE, "")
) {
    fun isEnabled() = enabled

    /**
     * Same switch as isEnabled. The defaults leave ALLNET off with empty credentials.
     */
    fun allnetHttpDnsEnable() = enabled

    fun appId() = appId

    fun appSecret() = appSecret

    fun env() = env

    /** The settings ALLNET results are reported under. */
    fun extDnsConfig() = this
}

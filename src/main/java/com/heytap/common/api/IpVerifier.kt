package com.heytap.common.api

import com.heytap.common.util.IpAddressParser

/** Tells IP literals from host names; HttpDnsCore registers the default one as a HeyCenter service. */
interface IpVerifier {
    fun verifyAsIpAddress(host: String): Boolean

    /**
     * An IPv6 literal in square brackets, such as "[::1]", counts as an IP too.
     */
    object Default : IpVerifier {
        override fun verifyAsIpAddress(host: String) = IpAddressParser.isIp(host)
    }
}

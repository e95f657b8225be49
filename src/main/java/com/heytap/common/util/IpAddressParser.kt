package com.heytap.common.util

import java.net.InetAddress

/** Tells IP literals apart and turns them into bytes. */
object IpAddressParser {
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    /**
     * Only a character filter. Together with the two-colon check it keeps host names away from
     * getByName below, which would otherwise resolve them.
     */
    private val IPV6 = Regex("^[0-9a-fA-F:.]+$")

    @JvmStatic
    fun isIpv4(ip: String?): Boolean = ip != null && IPV4.matches(ip.trim())

    @JvmStatic
    fun isIpv6(ip: String?): Boolean {
        val text = ip?.trim()?.removePrefix("[")?.removeSuffix("]") ?: return false
        return text.count { it == ':' } >= 2 && IPV6.matches(text) &&
            runCatching { InetAddress.getByName(text) }.isSuccess
    }

    @JvmStatic
    fun isIp(ip: String?): Boolean = isIpv4(ip) || isIpv6(ip)

    /** The address bytes of an IP literal; no lookup is made. */
    @JvmStatic
    fun toBytes(ip: String): ByteArray {
        require(isIp(ip)) { "not an IP literal: $ip" }
        return InetAddress.getByName(ip.trim().removePrefix("[").removeSuffix("]")).address
    }

    @JvmStatic
    fun ipToBytes(ip: String): ByteArray = toBytes(ip)
}

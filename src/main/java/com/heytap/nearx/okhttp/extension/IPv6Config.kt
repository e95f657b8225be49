package com.heytap.nearx.okhttp.extension

/** Whether the IPv6 switcher orders each host's IPs, and the code of its config on the cloud server. */
class IPv6Config @JvmOverloads constructor(
    val useIpv6Switcher: Boolean = false,
    val configCode: String = "ipv6_switch"
)

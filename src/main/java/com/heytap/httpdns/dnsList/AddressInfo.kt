package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo

/** The addresses of one host on one carrier, and the one last connected to. */
class AddressInfo(val host: String, val dnsType: Int, val carrier: String) {
    /**
     * isAddressAvailable reads this list live; an empty list, or one holding only port-0
     * templates, means unavailable.
     */
    var ipList: MutableList<IpInfo> = mutableListOf()

    var latelyIp: IpInfo? = null

    /** True while some address a connection can use (not a port-0 template) has not failed recently. */
    fun isAddressAvailable() = ipList.any { it.port != 0 && !it.isFailedRecently() }
}

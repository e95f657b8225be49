package com.heytap.common.api

import java.net.UnknownHostException

/** The DNS component the HTTP client reports to and asks. */
interface DnsService {
    fun evictHost(host: String)

    @Throws(UnknownHostException::class)
    fun onConnectionResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String)

    /** 1 when the host is looked up through HTTPDNS, else 0. */
    fun shouldUseHttpDns(host: String): Int

    fun reportAllnetResult(url: String, ip: String, type: Int, success: Boolean, isRetry: Boolean, error: String)
}

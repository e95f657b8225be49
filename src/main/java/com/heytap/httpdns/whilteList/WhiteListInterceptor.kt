package com.heytap.httpdns.whilteList

import app.dns.common.Response
import app.dns.common.interceptor.Interceptor
import com.heytap.common.Logger
import httpdns.core.RouteFlags

/**
 * Marks each lookup with whether its host is white-listed and whether GSLB forced it to local
 * DNS, for the interceptors after it.
 */
class WhiteListInterceptor(private val manager: WhiteListManager, private val logger: Logger?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.dnsIndex().host()
        // Both flags are set before proceed, so every later interceptor can read them. Only the
        // white-list check lowercases the host.
        request.putBoolean(RouteFlags.whiteListKey(), manager.isInWhiteList(host))
        request.putBoolean(RouteFlags.forceLocalDnsKey(), manager.isForceLocalDns(host))
        // Logs the flag as stored, without asking the manager again.
        logger?.debug("WhiteListInterceptor", "$host white:${request.getBoolean(RouteFlags.whiteListKey())}")
        return chain.proceed(request)
    }
}

package com.heytap.httpdns.dnsList

import com.heytap.common.ResolveType
import com.heytap.common.util.HostUtils
import httpdns.core.DnsConfig
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext

/** The HTTPDNS addresses of each host and carrier: memory first, then the database. */
class DnsListManager(
    private val dnsConfig: DnsConfig,
    private val deviceResource: HttpDnsContext,
    private val dao: DnsDao
) {
    fun cacheManager() = dao.addressCache

    /**
     * For example, host "a.com" with no carrier gives "a.com#". Eviction matches keys on the
     * "host#" prefix.
     */
    fun cacheKey(host: String, carrier: String?) = host + "#" + HostUtils.orEmpty(carrier)

    /** The cached addresses of the host on the current carrier, loaded from the database once. */
    fun getAddressInfo(host: String): AddressInfo? {
        val carrier = HostUtils.orEmpty(deviceResource.deviceInfo().carrier())
        val key = cacheKey(host, carrier)
        val memory = cacheManager().memoryCache()
        // A database miss leaves memory untouched, so the database is asked on every call until an
        // entry exists.
        memory.get(key).firstOrNull()?.let { return it }
        val stored = dao.queryAddressInfo(host, carrier, ResolveType.TYPE_HTTP.value()) ?: return null
        memory.put(key, listOf(stored))
        return stored
    }
}

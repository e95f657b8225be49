package com.heytap.httpdns.domainUnit

import com.heytap.common.ResolveType
import com.heytap.common.util.Clock
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.core.DnsConfig
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext

/** The unit set of each host under the config's aug: memory first, then the database. */
class DomainUnitManager(
    private val dnsConfig: DnsConfig,
    private val deviceResource: HttpDnsContext,
    private val dao: DnsDao,
    private val httpStatHelper: HttpStatHelper?
) {
    fun cacheManager() = dao.unitCache

    /**
     * The key includes aug: host "a.com" under aug "x" gives "a.com#x", so a changed aug misses
     * old entries.
     */
    fun cacheKey(host: String) = host + "#" + dnsConfig.aug()

    /** The host's unit set, or null when none is known or it has expired. */
    fun getDnUnitSet(host: String): String? {
        val memory = cacheManager().memoryCache()
        val entity = memory.get(cacheKey(host)).firstOrNull()
            ?: dao.queryDomainUnit(host, dnsConfig.aug())?.also { memory.put(cacheKey(host), listOf(it)) }
            ?: return null
        // expire is in wall-clock milliseconds, and 0 or less never expires. An expired entry is
        // removed from memory and from the database before null is returned.
        if (entity.expire > 0 && entity.expire <= Clock.now()) {
            memory.remove(cacheKey(host))
            dao.deleteDomainUnit(host, dnsConfig.aug())
            return null
        }
        // A blank set counts as none, the same as null.
        return entity.dnUnitSet?.takeIf { it.isNotBlank() }
    }

    /** True when the host's known unit set is this one and the type is HTTPDNS's. */
    fun isDnUnitMatch(host: String, dnUnitSet: String, ttl: Long, type: String): Boolean =
        type == ResolveType.TYPE_HTTP.value().toString() && getDnUnitSet(host).equals(dnUnitSet, true)

    /** Sets the host's unit set until expire and keeps it in memory and the database. */
    fun setDnUnitSet(host: String, dnUnitSet: String, expire: Long): Boolean {
        val entity = DomainUnitEntity(dnUnitSet, expire, host, dnsConfig.aug(), deviceResource.deviceInfo().adg())
        cacheManager().memoryCache().put(cacheKey(host), listOf(entity))
        // Memory is written first, so readers see the new set before the database write finishes.
        dao.saveDomainUnit(entity)
        return true
    }

    companion object {
        /** The set asked for, and sent in TAP-SET as empty, while a host has no unit of its own. */
        @JvmStatic
        fun defaultDnUnitSet() = "default"
    }
}

package com.heytap.httpdns.whilteList

import app.httpdns.core.HttpDnsEnvironment
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.core.DnsConfig
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext
import httpdns.core.ServerHostProvider
import java.util.concurrent.ConcurrentHashMap

/** The hosts looked up through HTTPDNS: the config's inner list plus those kept in the database. */
class WhiteListManager(
    private val env: HttpDnsEnvironment,
    private val config: DnsConfig,
    private val deviceResource: HttpDnsContext,
    private val dao: DnsDao,
    private val serverClient: ServerHostProvider,
    private val httpStatHelper: HttpStatHelper?
) {
    private val hosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var innerList: List<String> = emptyList()

    @Volatile
    private var loaded = false

    /** Stores the inner list and loads the white list into memory. */
    fun initWhiteList(innerWhiteList: List<String>) {
        // Lowercased because isInWhiteList compares against the lowercased host.
        innerList = innerWhiteList.map { it.lowercase() }
        dao.saveWhiteList(innerList)
        reload()
    }

    /** Reads the white list again from the database. */
    fun reload() {
        // Database rows plus the inner list, so inner hosts still count if the database lacks
        // them.
        val stored = dao.queryWhiteList() + innerList
        // Stale hosts are removed before the new ones are added, so a host that stays listed is
        // never missing from the set during a reload.
        hosts.retainAll(stored.toSet())
        hosts.addAll(stored)
        loaded = true
        deviceResource.logger().debug("WhiteListManager", "white list loaded: $hosts")
    }

    fun isLoaded() = loaded

    fun isInWhiteList(host: String) = hosts.contains(host.lowercase())

    /** Set by the GSLB force-local-DNS command, cleared by resume. */
    fun isForceLocalDns(host: String) = deviceResource.spConfig().getBoolean("gslb_force_local_dns_$host", false)

    /** Addresses are cached only while HTTPDNS is on. */
    fun isCacheEnabled() = config.isHttpDnsEnabled()

    /** Drops the host's cached addresses, in memory and in the database, so the next lookup asks again. */
    fun evictHost(host: String) {
        // Clears every carrier's key. The '#' keeps "a.com" from matching keys of "a.com.cn".
        dao.addressCache.memoryCache().removeIf { it.startsWith("$host#") }
        dao.deleteAddressInfo(host)
    }
}

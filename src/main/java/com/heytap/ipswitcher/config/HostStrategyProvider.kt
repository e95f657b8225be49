package com.heytap.ipswitcher.config

import app.cloud.CloudClient
import app.dns.listener.HttpDnsDispatcher
import com.heytap.common.util.IpAddressParser
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * The host cache of the IPv6 switcher: each host's strategy from the IPv6 switch config the cloud
 * client delivers, and the weight an IP has lost by failing.
 */
class HostStrategyProvider private constructor(
    private val productId: String,
    private val heyCenter: HeyCenter,
    private val cloudClient: CloudClient
) : HttpDnsDispatcher.HostCache {

    /**
     * Replaced whole, never edited, so readers always see one complete config.
     */
    @Volatile
    private var strategies: Map<String, String> = emptyMap()
    private val weights = ConcurrentHashMap<String, Int>()

    /** Follows the IPv6 switch config: each delivered version replaces the strategies. */
    fun start() {
        // Only the strategies are replaced by a new config; weights are kept.
        cloudClient.observe(IpSwitchConfig::class.java) {
            strategies = it.strategies
            heyCenter.getLogger().info(TAG, "ipv6 strategies of $productId: $strategies")
        }
    }

    /** Empty for a host the config does not name. */
    override fun getStrategy(host: String): String = strategies[host].orEmpty()

    /**
     * 0 for an IP never marked as failed.
     */
    override fun getIpWeight(ip: String): Int = weights[key(ip)] ?: 0

    override fun markFailed(ip: String) {
        // Each failure lowers the weight by 10, so three failures give -30. Nothing here raises a
        // weight again.
        weights.merge(key(ip), -FAIL_WEIGHT, Int::plus)
    }

    /** One text per address, so "::1" and "0:0:0:0:0:0:0:1" meet. */
    private fun key(ip: String) =
        if (IpAddressParser.isIp(ip)) InetAddress.getByName(ip.trim().trim('[', ']')).hostAddress else ip

    companion object {
        private const val TAG = "HostStrategyProvider"

        /** The weight an IP loses each time a connection to it fails. */
        const val FAIL_WEIGHT = 10

        @JvmStatic
        fun create(productId: String, heyCenter: HeyCenter, cloudClient: CloudClient) =
            HostStrategyProvider(productId, heyCenter, cloudClient)
    }
}

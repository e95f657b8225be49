/*
 * Listens for network events and answers per-host IP strategy and IP weight queries. init adds a
 * StrategyInterceptor to the HeyCenter lookup chain. dispatch registers this listener for events,
 * starts a HostStrategyProvider strategy and keeps it as the host cache, then builds the
 * statistics reporter. Until dispatch runs, both fields are null, so failure events are dropped
 * and queries return defaults.
 */
package app.dns.listener

import app.cloud.CloudClient
import app.dns.core.NetEvent
import app.dns.core.event.CallContext
import app.dns.core.event.EventListener
import com.heytap.ipswitcher.config.HostStrategyProvider
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.net.InetSocketAddress

/**
 * 监听HTTP请求来切换域名
 */
class NetEventListener : HttpDnsDispatcher, EventListener {

    /**
     * Assigned in dispatch and read from event callbacks, so Volatile makes the assignment visible
     * across threads; while it is null, reporting is skipped.
     */
    @Volatile
    private var statsReporter: HttpDnsStatistics? = null

    /**
     * Null before dispatch; getHostStrategy and queryIpSwitch then fall back to the default strategy
     * and weight 0.
     */
    @Volatile
    private var hostCache: HttpDnsDispatcher.HostCache? = null

    override fun init(heytapCenter: HeyCenter) {
        val interceptor = StrategyInterceptor(this, heytapCenter.getLogger())
        heytapCenter.addLookupInterceptors(interceptor)
    }

    override fun onEvent(event: NetEvent, call: CallContext, vararg obj: Any) {

        when (event) {
            NetEvent.CONNECTION_FAILED -> {
                // Other event types, and failures whose first argument is not an
                // InetSocketAddress, are ignored.
                if (obj.isNotEmpty() && obj[0] is InetSocketAddress) {
                    val socketAddress = obj[0] as InetSocketAddress
                    // An unresolved socket address has a null address, so an empty string is
                    // passed to markFailed and reported.
                    val address = socketAddress.address?.hostAddress ?: ""
                    hostCache?.markFailed(address)
                    statsReporter?.reportEvent(
                        "10002",
                        "host" to (socketAddress.address?.hostName ?: ""),
                        "address" to address
                    )
                }
            }
            else -> {
            }
        }
    }

    override fun dispatch(cloudConfigCtrl: CloudClient, heytapCenter: HeyCenter, productId: String) {
        // Events that arrive before hostCache and statsReporter are assigned below skip both
        // markFailed and reporting.
        heytapCenter.registerEvent(this)

        val strategy = HostStrategyProvider.create(productId, heytapCenter, cloudConfigCtrl)
        strategy.start()

        hostCache = strategy

        val callBack = heytapCenter.getComponent(StatisticCallback::class.java)
        statsReporter = HttpDnsStatistics(heytapCenter.getContext(), HttpStatHelper.APP_CODE, callBack, heytapCenter.getLogger())
    }

    fun getStatsReporter(): HttpDnsStatistics? = statsReporter

    //外部获取域名对应IP的策略
    fun getHostStrategy(hostName: String): String {
        val cache = hostCache ?: return IpSortStrategy.StrategyNames.getDefault()
        return cache.getStrategy(hostName)
    }

    /**
     * Returns 0 for an empty address or before dispatch; otherwise it returns the cache's weight
     * for that address.
     */
    fun queryIpSwitch(address: String): Int {
        if (address.isEmpty()) {
            return 0
        }
        val cache = hostCache ?: return 0
        return cache.getIpWeight(address) //调用策略
    }

}

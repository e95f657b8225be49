package app.telvolin.init

import app.dns.listener.HttpDnsDispatcher
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.TraceConfig
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The centre's start in the background: the cloud client, the IPv6 dispatcher following its
 * config when the switcher is on, the trace settings following theirs, then a first check for
 * config updates.
 */
class HeyInitTask(
    private val heyConfig: HeyConfig,
    private val heyCenter: HeyCenter,
    private val dispatcher: HttpDnsDispatcher,
    private val logger: Logger
) : Runnable {
    override fun run() {
        // A null client ends the task: no dispatcher, no trace settings and no check.
        val cloudClient = HeyCenterFactory.initCloudClient(heyCenter, heyConfig) ?: return
        val productId = heyConfig.cloudProductId
        if (heyConfig.iPv6Config.useIpv6Switcher) {
            dispatcher.dispatch(cloudClient, heyCenter, productId)
        }
        if (heyConfig.appTraceConfig.isTraceEnabled()) {
            // Registered before the check below, so both the kept config and the first update
            // reach the trace settings.
            cloudClient.observe(TraceConfig::class.java) { com.heytap.nearx.tap.a.TraceSettings.get(productId, logger).config = it }
        }
        // Runs last so the observers above are in place. It runs on this thread, and an exception
        // from it ends run.
        logger.info("HeyInitTask", "cloud configs of $productId updated: ${cloudClient.checkUpdate()}")
    }
}

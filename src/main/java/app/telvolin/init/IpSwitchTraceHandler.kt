/*
 * Routes each config type to the trace handler or the IPv6 switch handler, so one client can
 * register both types.
 */
package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfig

/** Reads both the IPv6 switch config and the trace config. */
class IpSwitchTraceHandler(ipv6Config: IPv6Config, appTraceConfig: AppTraceConfig) : CloudClient.ConfigHandler {
    private val ipSwitch = IpSwitchHandler(ipv6Config)
    private val trace = TraceHandler(appTraceConfig)

    /**
     * Only TraceConfig goes to the trace handler; every other type, registered or not, goes to the
     * IPv6 switch handler.
     */
    private fun of(type: Class<*>) = if (type == TraceConfig::class.java) trace else ipSwitch

    override fun configCode(type: Class<*>) = of(type).configCode(type)

    override fun parse(type: Class<*>, body: String) = of(type).parse(type, body)
}

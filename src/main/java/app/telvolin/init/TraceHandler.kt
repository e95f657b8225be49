package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.trace.TraceConfig

/** Reads the trace config, kept on the server under the code of [appTraceConfig]. */
class TraceHandler(private val appTraceConfig: AppTraceConfig) : CloudClient.ConfigHandler {
    /**
     * Same code whatever the type, and always parsed as TraceConfig; IpSwitchTraceHandler sends
     * only TraceConfig here.
     */
    override fun configCode(type: Class<*>) = appTraceConfig.configCode

    override fun parse(type: Class<*>, body: String): Any = TraceConfig.parse(body)
}

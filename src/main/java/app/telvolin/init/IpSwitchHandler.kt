package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.ipswitcher.config.IpSwitchConfig
import com.heytap.nearx.okhttp.extension.IPv6Config

/** Reads the IPv6 switch config, kept on the server under the code of [ipv6Config]. */
class IpSwitchHandler(private val ipv6Config: IPv6Config) : CloudClient.ConfigHandler {
    /**
     * type is ignored: every type gets this code and is parsed as IpSwitchConfig.
     */
    override fun configCode(type: Class<*>) = ipv6Config.configCode

    override fun parse(type: Class<*>, body: String): Any = IpSwitchConfig.parse(body)
}

package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.common.api.ResponseHeaderInterceptor as HeaderInterceptor

/**
 * Starts a check for config updates when a response says the product's configs are newer than
 * the ones this client holds.
 */
class ResponseHeaderInterceptor(
    private val cloudClient: CloudClient,
    private val heyCenter: HeyCenter,
    private val productId: String
) : HeaderInterceptor {
    override fun intercept(url: String, headerGet: (String) -> String?) {
        val value = headerGet(RequestHeaderHandler.CONF_VERSION_HEADER) ?: return
        val version = value.substringAfter("$productId:", "").toIntOrNull() ?: return
        if (version > cloudClient.productVersion()) {
            heyCenter.getLogger().info("ResponseHeaderInterceptor", "configs of $productId at $version, checking")
            HeyCenter.IOExcPool.execute { cloudClient.checkUpdate() }
        }
    }
}

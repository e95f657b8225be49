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
    /** The newest version a check was started for, so that one announcement starts one check. */
    @Volatile
    private var checkedVersion = 0

    override fun intercept(url: String, headerGet: (String) -> String?) {
        val value = headerGet(RequestHeaderHandler.CONF_VERSION_HEADER) ?: return
        // removePrefix returns the same string when the prefix is missing, so only this product's
        // values count: "p:15" gives 15, while "q:15" and "p:x" are ignored.
        val version = value.removePrefix("$productId:").takeIf { it != value }?.toIntOrNull() ?: return
        if (version > maxOf(cloudClient.productVersion(), checkedVersion)) {
            // Set before the check is queued, so later responses announcing this version queue
            // none.
            checkedVersion = version
            heyCenter.getLogger().info("ResponseHeaderInterceptor", "configs of $productId at $version, checking")
            // Runs on the IO pool, not on the thread handling the response.
            HeyCenter.IOExcPool.execute { cloudClient.checkUpdate() }
        }
    }
}

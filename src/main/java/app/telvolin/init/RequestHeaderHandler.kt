package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.common.api.RequestHeaderHandle

/** Tells the servers which config version of the product this client holds. */
class RequestHeaderHandler(private val cloudClient: CloudClient) : RequestHeaderHandle {
    /**
     * Reads the stored version on every request, so a newer one shows at once; product p at 12
     * sends "p:12".
     */
    override fun handle(url: String): Map<String, String> =
        mapOf(CONF_VERSION_HEADER to "${cloudClient.productId}:${cloudClient.productVersion()}")

    companion object {
        /** "productId:version", sent on requests and read back from responses. */
        const val CONF_VERSION_HEADER = "Cloud-Conf-Ver"
    }
}

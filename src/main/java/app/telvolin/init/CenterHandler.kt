package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.nearx.taphttp.core.HeyCenter

/** Registers the cloud client in its centre. */
class CenterHandler(private val heyCenter: HeyCenter) : CloudClient.CenterHandler {
    override fun onCreated(client: CloudClient) {
        // Called from the cloud client's init, after its kept configs are loaded.
        heyCenter.regComponent(CloudClient::class.java, client)
    }
}

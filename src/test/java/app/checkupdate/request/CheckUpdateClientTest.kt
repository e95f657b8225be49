/*
 * Runs CheckUpdateClient against a local config server and checks both the returned update list
 * and the code it falls back to on failure, including when the body is not a config response.
 */
package app.checkupdate.request

import base.common.cloud.net.HttpClient
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.sun.net.httpserver.HttpServer
import device.props.UpdateConditions
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.cloudconfig.CloudConfigServer

@RunWith(RobolectricTestRunner::class)
class CheckUpdateClientTest {

    /**
     * The server holds a with third value 2 against the item's 1 and b with the same 1, so only a
     * should come back, carrying the server's 2.
     */
    private val items = listOf(CheckUpdateConfigItem("a", 2, 1), CheckUpdateConfigItem("b", 2, 1), CheckUpdateConfigItem("c", 2, 0))

    private fun check(url: String) =
        CheckUpdateClient(HttpClient(), null, url, "product", UpdateConditions(channel = "test")).checkUpdate(items, 1)

    @Test
    fun checkUpdateGetsTheConfigsHeldInNewerVersions() = CloudConfigServer().use { server ->
        server.put("a", 2, 2)
        server.put("b", 2, 1)
        val response = check(server.url())
        assertEquals(200, response.code)
        assertEquals(listOf(CheckUpdateConfigItem("a", 2, 2)), response.item_list)
    }

    @Test
    fun failuresGiveTheFallbackWithTheHttpCodeOrMinusOne() {
        val server = CloudConfigServer()
        // The changed path gives a 404 from the live server, and that code is passed through;
        // after close the connection fails and the code becomes -1.
        assertEquals(404, check(server.url().replace(CloudConfigServer.PATH, "/missing")).code)
        server.close()
        assertEquals(-1, check(server.url()).code)

        // This server answers 200 with plain text, so the code stays 200 but no items parse from
        // the body.
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("plain".toByteArray()) } }
        plain.start()
        try {
            val response = check("http://127.0.0.1:${plain.address.port}/")
            assertEquals(200, response.code)
            assertEquals(emptyList<CheckUpdateConfigItem>(), response.item_list)
        } finally {
            plain.stop(0)
        }
    }
}

/*
 * Fetches a url with one GET and returns the body bytes. A timeout and any unsuccessful response
 * both surface as IOException, and a successful response without a body yields an empty array
 * rather than null.
 */
package com.heytap.nearx.tap

import base.common.cloud.net.HttpClient
import base.common.cloud.net.HttpRequest
import com.heytap.common.iinterface.IRequestHandler
import java.io.IOException

/** The SDK's request handler: a GET through the cloud part's HTTP client. */
class HttpRequestHandler : IRequestHandler {
    override fun request(url: String): ByteArray {
        val response = try {
            HttpClient().execute(HttpRequest.Builder().url(url).timeout(10000, 10000, -1).build())
        } catch (e: java.util.concurrent.TimeoutException) {
            throw IOException(e)
        }
        if (!response.isSuccess) throw IOException("HTTP ${response.code} from $url")
        return response.body ?: ByteArray(0)
    }
}

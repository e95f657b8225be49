/*
 * Builds a GET url from each server base url, the request path and the url-encoded params, then
 * returns the first parsed response that the request accepts. Non-success HTTP codes and
 * exceptions become failed responses that still go through request.parse. request is the same as
 * execute.
 */
package httpdns.core

import app.httpdns.core.HttpDnsEnvironment
import com.heytap.common.Logger
import base.common.cloud.net.HttpClient
import base.common.cloud.net.HttpRequest
import com.heytap.config.ConfigCache
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostResponse
import java.net.URLEncoder

/** Sends HTTPDNS and ALLNET server requests. */
class ServerHostProvider(
    private val env: HttpDnsEnvironment,
    private val logger: Logger,
    private val configCache: ConfigCache?,
    private val serverHost: ServerHost
) {
    /** The parsed result of the first server that gives a success, or null. */
    fun <T> execute(request: ServerHostRequest<T>): T? {
        // URLEncoder uses form encoding, so params {a: "x y"} give the query "a=x+y".
        val query = request.params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        // Without tryAll, only the first url is tried.
        val hosts = serverHost.urls().let { if (request.tryAll) it else it.take(1) }
        for (host in hosts) {
            val url = host.trimEnd('/') + request.path + if (query.isEmpty()) "" else "?$query"
            val response = try {
                val result = HttpClient().execute(HttpRequest.Builder().url(url).timeout(10_000, 10_000, -1).build())
                if (result.isSuccess) ServerHostResponse(true, String(result.body ?: ByteArray(0)), null)
                else ServerHostResponse(false, null, "http ${result.code}")
            } catch (e: Exception) {
                logger.warn("ServerHostProvider", "request $url failed", e)
                ServerHostResponse(false, null, e.toString())
            }
            val parsed = request.parse(response)
            if (request.isSuccess(parsed)) {
                return parsed
            }
        }
        return null
    }

    fun <T> request(request: ServerHostRequest<T>): T? = execute(request)
}

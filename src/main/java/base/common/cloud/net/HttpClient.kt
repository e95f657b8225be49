/*
 * Opens one connection per request, applies its timeouts and headers, and returns status, headers
 * and body, disconnecting afterwards in every case.
 */
package base.common.cloud.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeoutException

/** Sends HttpRequests over HttpURLConnection. */
class HttpClient {

    @Throws(IOException::class, TimeoutException::class)
    fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = request.connectTimeout
            connection.readTimeout = request.readTimeout
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            // Codes below 400 read the normal stream, others the error stream, which may be null
            // and then leaves the body null.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
            // Drops the null key that HttpURLConnection uses for the status line.
            return HttpResponse(code, connection.headerFields.filterKeys { it != null }, body)
        } catch (e: SocketTimeoutException) {
            // Socket timeouts come out as TimeoutException; other IO failures pass through
            // unchanged.
            throw TimeoutException(e.message)
        } finally {
            connection.disconnect()
        }
    }
}

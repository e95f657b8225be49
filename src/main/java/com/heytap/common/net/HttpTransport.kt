package com.heytap.common.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The one HTTP transport the SDK's own requests go through, on HttpURLConnection. */
object HttpTransport {
    class Result(val code: Int, val body: ByteArray, val headers: Map<String, List<String>>) {
        fun isSuccessful() = code in 200..299

        fun text() = String(body, Charsets.UTF_8)
    }

    /** Sends one request and reads the whole answer; an error status still gives a Result. */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun execute(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        timeoutMs: Int = 10_000
    ): Result {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return Result(code, bytes, conn.headerFields.filterKeys { it != null })
        } finally {
            conn.disconnect()
        }
    }
}

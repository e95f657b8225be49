package com.heytap.common.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The HTTP transport the SDK's own HTTPDNS and ALLNET requests go through, on HttpURLConnection. */
object HttpTransport {
    class Result(val code: Int, val body: ByteArray) {
        fun isSuccessful() = code in 200..299

        fun text() = String(body, Charsets.UTF_8)
    }

    /** Sends one GET and reads the whole answer; an error status still gives a Result. */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun execute(url: String, timeoutMs: Int = 10_000): Result {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return Result(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            conn.disconnect()
        }
    }
}

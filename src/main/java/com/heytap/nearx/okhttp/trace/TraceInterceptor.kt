/*
 * Runs each call through the chain and, when the trace sampler says yes, logs the url, response
 * code and elapsed milliseconds. If the call throws, it logs the elapsed time and the exception,
 * then rethrows it unchanged.
 */
package com.heytap.nearx.okhttp.trace

import app.trace.AppTrace
import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response

/** The trace interceptor: logs each traced call's url, status and time, or its failure. */
class TraceInterceptor(private val logger: Logger, private val appTrace: AppTrace) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The sampler is asked once per call, before timing starts, so an untraced call skips both
        // clock reads and the log line.
        if (!appTrace.shouldTrace()) return chain.proceed(request)
        val start = System.currentTimeMillis()
        try {
            val response = chain.proceed(request)
            logger.info(TAG, "${request.url} -> ${response.code} in ${System.currentTimeMillis() - start} ms")
            return response
        } catch (e: Exception) {
            logger.info(TAG, "${request.url} failed in ${System.currentTimeMillis() - start} ms: $e")
            throw e
        }
    }

    private companion object {
        const val TAG = "AppTrace"
    }
}

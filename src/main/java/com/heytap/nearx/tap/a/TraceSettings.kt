package com.heytap.nearx.tap.a

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.trace.TraceConfig
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

/** The trace settings of one product: the latest trace config the cloud client delivered. */
class TraceSettings private constructor(val productId: String, private val logger: Logger) {
    /**
     * Volatile, so a config set on one thread is seen by shouldTrace on other threads without
     * locking.
     */
    @Volatile
    var config: TraceConfig? = null
        set(value) {
            field = value
            logger.info("TraceConfig", "trace of $productId: enable=${value?.enable} ratio=${value?.sampleRatio}")
        }

    /** Whether this call is traced: tracing is on and the call falls in the sample. */
    fun shouldTrace(): Boolean = config?.let { it.enable && random.nextInt(100) < it.sampleRatio } ?: false

    companion object {
        /**
         * One Random serves every product. nextInt(100) gives 0..99, so sampleRatio 30 traces
         * about 30% of calls, 0 traces none, and 100 or more traces all.
         */
        private val random = Random()
        /**
         * There is one instance per productId. The logger passed on first creation is kept, and
         * later callers' loggers are ignored.
         */
        private val settings = ConcurrentHashMap<String, TraceSettings>()

        /** The settings of [productId], shared by every centre of that product. */
        @JvmStatic
        fun get(productId: String, logger: Logger): TraceSettings = settings.getOrPut(productId) { TraceSettings(productId, logger) }
    }
}

package com.heytap.nearx.tap.a

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.trace.b_2
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

/** The trace settings of one product: the latest trace config the cloud client delivered. */
class b private constructor(val productId: String, private val logger: Logger) {
    @Volatile
    var config: b_2? = null
        set(value) {
            field = value
            logger.info("TraceConfig", "trace of $productId: enable=${value?.enable} ratio=${value?.sampleRatio}")
        }

    /** Whether this call is traced: tracing is on and the call falls in the sample. */
    fun shouldTrace(): Boolean = config?.let { it.enable && random.nextInt(100) < it.sampleRatio } ?: false

    companion object {
        private val random = Random()
        private val settings = ConcurrentHashMap<String, b>()

        /** The settings of [productId], shared by every centre of that product. */
        @JvmStatic
        fun a(productId: String, logger: Logger): b = settings.getOrPut(productId) { b(productId, logger) }
    }
}

package app.trace

import com.heytap.config.ConfigCache
import com.heytap.nearx.tap.a.TraceSettings

/** The app trace of a product: which calls are traced, by the trace config the cloud client delivers. */
class AppTrace(private val settings: TraceSettings) : ConfigCache {
    /**
     * Asks the settings given at construction on every call.
     */
    fun shouldTrace() = settings.shouldTrace()
}

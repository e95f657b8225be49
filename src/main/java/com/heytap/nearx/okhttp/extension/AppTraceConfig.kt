package com.heytap.nearx.okhttp.extension

/** Whether calls are traced, and the code of the trace config on the cloud server. */
class AppTraceConfig @JvmOverloads constructor(
    private val enable: Boolean = false,
    val configCode: String = "app_trace"
) {
    /**
     * Off unless enable is passed.
     */
    fun isTraceEnabled() = enable
}

package com.heytap.nearx.okhttp.trace

import org.json.JSONObject

/** The trace config the cloud client delivers: whether calls are traced and what share of them. */
class TraceConfig(val enable: Boolean, val sampleRatio: Int) {
    /**
     * A missing enable reads as false, and a missing sampleRatio as 100.
     */
    companion object {
        /** Reads a config body, a JSON object {"enable": true, "sampleRatio": 0..100}. */
        @JvmStatic
        fun parse(body: String): TraceConfig = JSONObject(body).let { TraceConfig(it.optBoolean("enable"), it.optInt("sampleRatio", 100)) }
    }
}

package com.heytap.common.api

/** Reads the headers of each response the SDK's HTTP client receives. */
interface ResponseHeaderInterceptor {
    /**
     * headerGet gives a header's value by name, or null when it is absent.
     */
    fun intercept(url: String, headerGet: (String) -> String?)
}

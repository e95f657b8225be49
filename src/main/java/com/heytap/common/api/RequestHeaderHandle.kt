package com.heytap.common.api

/** Adds headers to each request the SDK's HTTP client sends. */
interface RequestHeaderHandle {
    /**
     * Called for each request; the returned map holds the headers to add.
     */
    fun handle(url: String): Map<String, String>
}

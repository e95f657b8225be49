package com.heytap.retry

/** The retry component: how many connect retries a host may have. */
class RetryComponent @JvmOverloads constructor(
    private val defaultCount: Int = 0,
    private val hostCounts: Map<String, Int> = emptyMap()
) {
    /**
     * A host with no entry gets defaultCount, which is 0 unless given.
     */
    fun maxRetryCount(host: String): Int = hostCounts[host] ?: defaultCount
}

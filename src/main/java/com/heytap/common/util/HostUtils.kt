package com.heytap.common.util

/** Null defaults for the SDK's values. */
object HostUtils {
    /**
     * Keeps keys such as "host#carrier" well formed when a value is missing.
     */
    @JvmStatic
    fun orEmpty(value: String?): String = value ?: ""

    @JvmStatic
    fun orZero(value: Int?): Int = value ?: 0
}

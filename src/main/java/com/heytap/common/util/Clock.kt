package com.heytap.common.util

/**
 * Not monotonic: a change to the device clock shifts the values that expiry checks compare.
 */
object Clock {
    /** The wall clock in milliseconds. */
    @JvmStatic
    fun now() = System.currentTimeMillis()
}

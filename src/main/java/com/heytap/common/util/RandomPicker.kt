package com.heytap.common.util

import java.util.Random

/** Random choices for spreading load over addresses. */
object RandomPicker {
    /**
     * One generator is shared by all callers. pick(size) throws IllegalArgumentException when size
     * is 0 or less.
     */
    private val random = Random()

    /** A random element of the list, or null when it is empty. */
    @JvmStatic
    fun <T> pick(list: List<T>): T? = if (list.isEmpty()) null else list[random.nextInt(list.size)]

    /** A random index below size. */
    @JvmStatic
    fun pick(size: Int): Int = random.nextInt(size)
}

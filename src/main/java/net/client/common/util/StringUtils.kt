/*
 * Maps a null string to an empty one; others pass through.
 */
package net.client.common.util

object StringUtils {
    @JvmStatic
    fun nonNull(value: String?): String = value ?: ""
}

package net.client.common.util

import java.security.MessageDigest

/**
 * Each byte becomes two hex digits, so the result is always 32 characters.
 */
object SignCodec {
    /** The lowercase hex MD5 of the bytes, as the ALLNET server checks request signatures. */
    @JvmStatic
    fun encode(data: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
}

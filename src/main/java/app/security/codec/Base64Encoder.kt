package app.security.codec

import android.util.Base64

/**
 * Standard alphabet with '=' padding; NO_WRAP only removes line breaks.
 */
object Base64Encoder {
    // One line, as a device id's body.
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}

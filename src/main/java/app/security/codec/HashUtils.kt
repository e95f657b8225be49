package app.security.codec

import okio.ByteString.Companion.encodeUtf8

// Hex MD5 of a text's UTF-8 bytes; buildDeviceId puts it before the comma of a device id.
object HashUtils {
    fun hash(text: String): String? = text.encodeUtf8().md5().hex()
}

package lib.core.cloud.config.util

import okio.ByteString.Companion.encodeUtf8

/**
 * The same text always gives the same 32-character name.
 */
object HashUtil {
    /** The MD5 of [text] in lower-case hex, safe in file and preference names. */
    fun hash(text: String) = text.encodeUtf8().md5().hex()
}

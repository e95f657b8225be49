/*
 * Exercises the codec helpers: blank checks that trim, JSON string lookup with two fallbacks,
 * device id building, and a file encrypt and decrypt round trip.
 */
package app.security.codec

import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoUtilsTest {
    @Test
    fun isBlankTrims() {
        assertTrue(isBlank(null))
        assertTrue(isBlank(" \t\n"))
        assertFalse(isBlank(" a "))
    }

    @Test
    fun jsonStringRawFallbackDefault() {
        val fallback = JSONObject("{\"k\":\"fallback\"}")
        // Readable object text wins. Blank text and a non-object array both fall back to the
        // fallback object's value, and an explicit JSON null yields the default instead.
        assertEquals("7", getJsonString("{\"k\":7}", fallback, "k", "def"))
        assertEquals("fallback", getJsonString(" ", fallback, "k", "def"))
        assertEquals("fallback", getJsonString("[1]", fallback, "k", "def"))
        assertEquals("def", getJsonString("{\"k\":null}", fallback, "k", "def"))
    }

    @Test
    fun deviceId() {
        // The expected id is "G0" plus the hex MD5 of MODEL and the digits, then a comma and the
        // Base64 of that hex text. Here "12-34" is hashed as MODEL + "12034", and blank input
        // comes back unchanged.
        val md5 = MessageDigest.getInstance("MD5").digest((Build.MODEL + "12034").toByteArray())
            .joinToString("") { "%02x".format(it) }
        val body = java.util.Base64.getEncoder().encodeToString(md5.toByteArray())
        assertEquals("G0$md5,$body", buildDeviceId("12-34"))
        assertEquals(" ", buildDeviceId(" "))
    }

    @Test
    fun fileCodecAndBase64() {
        val file = File.createTempFile("codec", ".txt").apply { deleteOnExit() }
        // long enough that the XOR-ed half holds bytes above 127
        val text = "some secret text ".repeat(20)
        assertTrue(text.toByteArray().encryptTo(file))
        // The stored file must not begin with this fixed prefix, yet decryptTo still restores the
        // original text.
        assertFalse(readFileText(file.path)!!.startsWith("c29tZSBzZWNyZXQgdGV4dC"))
        assertEquals(text, file.decryptTo())
        // A missing file gives null from both decryptTo and readFileText rather than an exception.
        assertNull(File(file.path + ".missing").decryptTo())
        assertNull(readFileText(file.path + ".missing"))
        assertEquals("hello", "aGVsbG8=".decodeBase64())
    }
}

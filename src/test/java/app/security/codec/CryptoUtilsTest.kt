package app.security.codec

import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoUtilsTest {
    private fun tempFile() = File.createTempFile("codec", ".txt").apply { deleteOnExit() }

    @Test
    fun isBlankTrimsControlAndSpaceCharacters() {
        assertTrue(isBlank(null))
        assertTrue(isBlank(" \t\n"))
        assertFalse(isBlank(" a "))
    }

    @Test
    fun getJsonStringReadsRawJsonThenFallbackThenDefault() {
        val fallback = JSONObject("{\"k\":\"fallback\"}")
        assertEquals("7", getJsonString("{\"k\":7}", fallback, "k", "def"))
        assertEquals("fallback", getJsonString(" ", fallback, "k", "def"))
        assertEquals("fallback", getJsonString("[1]", fallback, "k", "def"))
        assertEquals("def", getJsonString("{\"k\":null}", fallback, "k", "def"))
        assertEquals("def", getJsonString("", null, "k", "def"))
    }

    @Test
    fun readFileTextGivesContentOrNull() {
        val file = tempFile().apply { writeText("text") }
        assertEquals("text", readFileText(file.path))
        assertNull(readFileText(file.path + ".missing"))
    }

    @Test
    fun buildDeviceIdHashesModelAndCleanedImei() {
        val md5 = MessageDigest.getInstance("MD5").digest((Build.MODEL + "12034").toByteArray())
            .joinToString("") { "%02x".format(it) }
        val body = java.util.Base64.getEncoder().encodeToString(md5.toByteArray())
        assertEquals("G0$md5,$body", buildDeviceId("12-34"))
        assertEquals(" ", buildDeviceId(" "))
    }

    @Test
    fun encryptToThenDecryptToGivesTextBack() {
        val file = tempFile()
        assertTrue("some secret text".toByteArray().encryptTo(file))
        assertFalse(file.readText().contains("c29tZSBzZWNyZXQgdGV4dA"))
        assertEquals("some secret text", file.decryptTo())
        assertNull(File(file.path + ".missing").decryptTo())
    }

    @Test
    fun decodeBase64GivesText() {
        assertEquals("hello", "aGVsbG8=".decodeBase64())
    }
}

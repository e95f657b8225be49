/*
 * Reads JSON fields and file text, builds a device identifier, and stores bytes in files as Base64
 * text whose first half is XOR-masked with each byte's index. encryptTo writes that masked form
 * and decryptTo reads it back. XOR with the same index undoes the mask, and the length does not
 * change, so both sides split at the same midpoint. isBlank guards the empty-input paths in
 * getJsonString and buildDeviceId.
 */
package app.security.codec

import android.os.Build
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import lib.core.cloud.config.util.HashUtil
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

// True for null or for text made only of characters up to ' ', like a trim to empty.
fun isBlank(value: String?): Boolean {
    if (value == null) {
        return true
    }
    var start = 0
    var end = value.length - 1
    var started = false
    // The loop first walks forward to the first non-blank character, then walks backward from the
    // end; for "  " start reaches 2 past end 1, so the slice is empty.
    while (start <= end) {
        val char = if (!started) value[start] else value[end]
        val isBlankChar = char <= ' '
        if (!started) {
            if (!isBlankChar) {
                started = true
            } else {
                start++
            }
        } else if (isBlankChar) {
            end--
        } else {
            break
        }
    }
    return value.subSequence(start, end + 1).toString().isEmpty()
}

fun getJsonString(
    rawJson: String,
    fallback: JSONObject?,
    key: String,
    defaultValue: String
): String {
    // The fallback object is used when rawJson is blank, is not valid JSON, or parses to a
    // non-object such as "[1]".
    var parsed = fallback
    if (!isBlank(rawJson)) {
        try {
            val value = JSONTokener(rawJson).nextValue()
            if (value is JSONObject) {
                parsed = value
            }
        } catch (_: JSONException) {
        }
    }
    return try {
        // A missing key and a JSON null both give defaultValue; other values are stringified, so 5
        // becomes "5".
        if (parsed != null && !parsed.isNull(key)) {
            parsed.get(key).toString()
        } else {
            defaultValue
        }
    } catch (_: Exception) {
        defaultValue
    }
}

fun readFileText(filePath: String): String? {
    val file = File(filePath)
    return if (file.exists() && file.isFile) {
        file.readText(Charset.defaultCharset())
    } else {
        null
    }
}

// ASCII letters and digits only.
private fun isAlphanumeric(value: Byte): Boolean {
    val code = value.toInt()
    return code in 48..57 || code in 97..122 || code in 65..90
}

fun buildDeviceId(imei: String): String {
    if (isBlank(imei)) {
        // Blank input, including whitespace-only text, is returned unchanged.
        return imei
    }
    val bytes = imei.toByteArray(Charsets.UTF_8)
    // Each byte of a multi-byte character is replaced separately, so "35-12" becomes "35012".
    for (index in bytes.indices) {
        if (!isAlphanumeric(bytes[index])) {
            bytes[index] = '0'.code.toByte()
        }
    }
    val prefix = HashUtil.hash(Build.MODEL + String(bytes, Charsets.UTF_8)) ?: ""
    val body = Base64Encoder.encode(
        prefix.toByteArray(Charsets.UTF_8)
    )
    // If the hash is null, prefix is empty and the result starts with "G0,".
    return "G0$prefix,$body"
}

fun File.decryptTo(): String? {
    if (!exists() || !isFile) {
        return null
    }
    val bytes = readBytes()
    // The first half of the stored Base64 text is XOR-ed with each byte's index.
    val mid = bytes.size / 2
    // For index 3 and byte 81, XOR gives 82, and XOR again restores 81.
    for (index in 0 until mid) {
        bytes[index] = (index xor bytes[index].toInt()).toByte()
    }
    val decoded = Base64.decode(bytes, Base64.DEFAULT)
    return String(decoded, Charsets.UTF_8)
}

fun String.decodeBase64(): String {
    val decoded = Base64.decode(this, Base64.DEFAULT)
    return String(decoded, Charsets.UTF_8)
}

fun ByteArray.encryptTo(file: File): Boolean {
    if (!file.exists()) {
        file.createNewFile()
    }
    var output: FileOutputStream? = null
    return try {
        val encoded = Base64.encode(this, Base64.DEFAULT)
        // XOR the first half of the Base64 text with each byte's index.
        val mid = encoded.size / 2
        for (index in 0 until mid) {
            encoded[index] = (index xor encoded[index].toInt()).toByte()
        }
        val stream = FileOutputStream(file)
        output = stream
        stream.write(encoded)
        try {
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // True is returned once write succeeds, even if the flush or close above fails; the
        // finally block closes the stream a second time.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        try {
            output?.flush()
            output?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

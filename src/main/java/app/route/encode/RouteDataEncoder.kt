/*
 * Packs a version marker, user, host, device and product fields into one Base64 string.
 */
package app.route.encode

import android.os.Build
import android.util.Base64

object RouteDataEncoder {
    @JvmStatic
    fun buildRouteData(host: String?, channelId: String?, userId: String?, productCode: String?): String {
        val sb = StringBuilder()
        // Fields follow a fixed order separated by U+0001, and a null argument is appended as the
        // text "null".
        sb.append("1")
            .append("\u0001")
            .append(userId)
            .append("\u0001")
            .append(host)
            .append("\u0001")
            .append(Build.MODEL)
            .append("\u0001")
            .append(Build.BRAND)
            .append("\u0001")
            .append(channelId)
            .append("\u0001")
            .append(productCode)

        // NO_WRAP keeps the encoded output on a single line without newlines.
        val encoded = Base64.encode(sb.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return String(encoded, Charsets.UTF_8)
    }
}

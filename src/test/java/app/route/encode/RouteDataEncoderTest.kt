package app.route.encode

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteDataEncoderTest {
    @Test
    fun joinedFieldsInBase64() {
        val encoded = RouteDataEncoder.buildRouteData("host", "channel", "user", "product")
        val fields = String(java.util.Base64.getDecoder().decode(encoded)).split("\u0001")
        // The fields come back in an order unlike the arguments, led by "1" and with device model
        // and brand in the middle.
        assertEquals(listOf("1", "user", "host", Build.MODEL, Build.BRAND, "channel", "product"), fields)
    }
}

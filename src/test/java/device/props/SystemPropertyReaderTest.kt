/*
 * Checks that SystemPropertyReader.getProperty returns a property overridden through the
 * Robolectric shadow, and the given default for a key that was never set.
 */
package device.props

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class SystemPropertyReaderTest {
    @Test
    fun propertyOrDefault() {
        ShadowSystemProperties.override("ro.test.utils", "set")
        assertEquals("set", SystemPropertyReader.getProperty("ro.test.utils", "def"))
        assertEquals("def", SystemPropertyReader.getProperty("ro.test.unset", "def"))
    }
}

/*
 * Calls the private DnsUnionLogic.parseIpInfoLine through reflection, on a logic built with a
 * default DnsConfig and Robolectric storage. It checks which comma-separated address lines give an
 * IpInfo, and with which fields.
 */
package httpdns.core

import app.httpdns.core.ApiEnv
import app.httpdns.core.HttpDnsEnvironment
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParseIpInfoLineTest {
    /**
     * The method is found by its four String parameters and made accessible, so each invoke passes
     * the logic instance first.
     */
    private val parse = DnsUnionLogic::class.java.getDeclaredMethod(
        "parseIpInfoLine", String::class.java, String::class.java, String::class.java, String::class.java
    ).apply { isAccessible = true }

    private fun logic(): DnsUnionLogic {
        val app = RuntimeEnvironment.getApplication()
        val logger = Logger(Logger.LogLevel.LEVEL_DEBUG)
        val env = HttpDnsEnvironment(ApiEnv.TEST, "")
        val context = HttpDnsContext(
            app, logger, app.getSharedPreferences("p", 0), ComponentLookup.Device(app), HeyCenter.IOExcPool
        )
        return DnsUnionLogic(env, DnsConfig(), context, DnsDao(app, logger, "p.db"),
            ServerHostProvider(env, logger, null, ServerHost.create(env)), null)
    }

    @Test
    fun shortLinesKeepOnlyTheIpAndBadLinesAreDropped() {
        val logic = logic()
        val short = parse.invoke(logic, "h", "c", " 192.0.2.1,60,, ", "u") as IpInfo
        assertEquals(listOf("192.0.2.1", 3600L, null), listOf(short.ip, short.ttl, short.dnUnitSet))
        val full = parse.invoke(logic, "h", "c", "192.0.2.1,60,7,4,CN", "u") as IpInfo
        assertEquals(listOf(60L, 7, "u"), listOf(full.ttl, full.weight, full.dnUnitSet))
        // Each bad line is also the assertion message. A non-numeric ttl drops the whole line
        // instead of taking the default.
        listOf("", ",,,", ",60", "192.0.2.1,sixty,7,4,CN").forEach { assertNull(it, parse.invoke(logic, "h", "c", it, "u")) }
    }
}

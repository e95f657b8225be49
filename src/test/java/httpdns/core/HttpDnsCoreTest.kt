/*
 * Drives HttpDnsCore end to end under Robolectric against a local HttpDnsServer, and checks
 * results through the HeyCenter the core registers on and the DnsDao cache it writes. Each call to
 * core() builds a new centre and cache and stores them in the center and dao fields, so lookup()
 * and the header calls reach the core built last. Work queued on the single-thread executor is
 * awaited with flush() before its effects are asserted. server.hits() counts the requests that
 * reached the server.
 */
package httpdns.core

import android.content.Context
import android.util.Base64
import app.dns.common.Request
import app.httpdns.core.ApiEnv
import app.httpdns.core.HttpDnsEnvironment
import app.httpdns.core.HttpDnsFactory
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import okhttp3.httpdns.IpInfo
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.httpdns.HttpDnsServer

@RunWith(RobolectricTestRunner::class)
class HttpDnsCoreTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = HttpDnsServer("unit-a", 600, "s3cret")
    private val executor = Executors.newSingleThreadExecutor()
    private val localIps = InetAddress.getAllByName("localhost").map { it.hostAddress }.toSet()
    private lateinit var center: HeyCenter
    private lateinit var dao: DnsDao
    private val url = "http://localhost/path"

    @After
    fun tearDown() {
        server.close()
        executor.shutdown()
    }

    /** What createHeyCenter does: a centre with its ComponentLookup, then HttpDnsCore on it. */
    private fun core(
        white: List<String> = listOf("localhost"), allnet: Boolean = false, host: String = server.baseUrl(), db: String = "dns"
    ): HttpDnsCore {
        val logger = Logger(Logger.LogLevel.LEVEL_DEBUG)
        center = HeyCenter(app, logger)
        center.regComponent(ComponentLookup::class.java, ComponentLookup.Device(app))
        // The db argument names the cache file, so a second core in one test can start with an
        // empty cache.
        dao = HttpDnsFactory.Builder.create(app, logger, "$db.db", "")
        val prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val env = HttpDnsEnvironment(ApiEnv.TEST, host)
        val core = HttpDnsCore(
            center, env, DnsConfig(true, host, white, "app1", "1.0", "aug1"),
            AllnetDnsConfig(allnet, "app1", "s3cret", env), dao, prefs, null, executor
        )
        flush()
        return core
    }

    private fun flush() {
        // Tasks run one at a time in order, so waiting on an empty task drains everything queued
        // before it. The second round also drains a task queued by work that was still running
        // during the first.
        repeat(2) { executor.submit {}.get() }
    }

    private fun lookup(localOnly: Boolean = false) = center.lookup(Request(url, localOnly))

    /**
     * This is the same prefs file the core was given, and commit writes synchronously.
     */
    private fun forceLocal(on: Boolean) =
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("gslb_force_local_dns_localhost", on).commit()

    @Test
    fun whiteListedHostIsFetchedCachedAndFallsThroughWhenServerIsDown() {
        core()
        val first = lookup()
        assertEquals(100, first.code)
        assertEquals(localIps, first.ipList.map { it.ip }.toSet())
        assertTrue(first.ipList.all { it.dnsType == 2 && it.dnUnitSet == "unit-a" })
        assertEquals(100, lookup().code)
        assertEquals(1, server.hits())
        assertEquals(localIps, dao.queryAddressInfo("localhost", "", 2)!!.ipList.map { it.ip }.toSet())

        val down = server.baseUrl()
        server.close()
        // With the server closed and a new, empty database there is nothing to serve, so the
        // lookup answers 0.
        core(host = down, db = "down")
        assertEquals(0, lookup().code)
    }

    @Test
    fun otherHostsGoThroughAllnetOnlyWhenOnAndForceLocalSkipsIt() {
        // an ALLNET address kept from an earlier run whose ttl has passed
        DnsDao(app, Logger(Logger.LogLevel.LEVEL_NONE), "tap_allnet_dns.db")
            .save(listOf(IpInfo("localhost", 3, 60L, "", "192.0.2.9", expire = 1L)))
        val core = core(white = emptyList(), allnet = true)
        val viaAllnet = lookup()
        assertEquals(100, viaAllnet.code)
        assertTrue(viaAllnet.ipList.all { it.dnsType == 3 })
        assertEquals(localIps, viaAllnet.ipList.map { it.ip }.toSet())
        assertEquals(1, core.shouldUseHttpDns("localhost"))
        forceLocal(true)
        assertEquals(0, lookup().code)
        forceLocal(false)
        // Once the ALLNET address is reported as failed, lookups answer 0 without asking the
        // server again.
        core.reportAllnetResult(url, viaAllnet.ipList[0].ip, 3, false, false, "refused")
        assertEquals(0, lookup().code)
        assertEquals(1, server.hits())

        core(white = emptyList(), allnet = false)
        assertEquals(0, lookup().code)
        assertEquals(1, server.hits())
    }

    @Test
    fun requestHeadersCarryUnitGslbVersionsLocalDnsAndRouteData() {
        core()
        assertEquals("", center.requestHeaders(url)["TAP-SET"])
        lookup()
        val headers = center.requestHeaders(url)
        assertEquals("unit-a", headers["TAP-SET"])
        assertEquals("0,0", headers["TAP-GSLB"])
        assertNull(headers["LOCAL-DNS"])
        // Route-Data is Base64 of fields joined by U+0001; positions 2, 5 and 6 hold the app
        // values given to DnsConfig.
        val route = String(Base64.decode(headers["Route-Data"], Base64.NO_WRAP)).split("\u0001")
        assertEquals(listOf("1", "app1", "1.0", "aug1"), listOf(route[0], route[2], route[5], route[6]))
        forceLocal(true)
        val forced = center.requestHeaders(url)
        assertEquals("1", forced["LOCAL-DNS"])
        assertFalse(forced.containsKey("TAP-SET"))
    }

    @Test
    fun gslbHeaderCommandsRunAndTheirVersionsGoBack() {
        val core = core()
        lookup()
        dao.saveWhiteList(listOf("other.test"))
        // The header holds ';'-separated commands, and the malformed "x" and "y,z" do not stop the
        // rest. The versions sent back become "8,9", taken from "4,8,unit-b,a,b" and "5,9", and
        // the commands cost one more server hit.
        center.handleResponseHeaders(url) { if (it == "TAP-GSLB") "3,4;x;y,z;5,9;4,8,unit-b,a,b" else null }
        flush()
        assertEquals(2, server.hits())
        assertEquals("unit-b", center.requestHeaders(url)["TAP-SET"])
        assertEquals("8,9", center.requestHeaders(url)["TAP-GSLB"])
        assertEquals(1, core.shouldUseHttpDns("other.test"))

        // This lambda gives "2,10" for every header name; afterwards the core acts as if local DNS
        // were forced.
        center.handleResponseHeaders(url) { "2,10" }
        flush()
        assertEquals("1", center.requestHeaders(url)["LOCAL-DNS"])
        assertEquals(0, lookup().code)
        // After "1,12" the first version is 12 while the second keeps 9, and lookups answer 100
        // again.
        center.handleResponseHeaders(url) { "6,11;1,12" }
        flush()
        assertEquals("12,9", center.requestHeaders(url)["TAP-GSLB"])
        assertEquals(100, lookup().code)
    }

    @Test
    fun anInterruptedDelayedRefreshDoesNotBlockLaterOnes() {
        val short = HttpDnsServer("unit-a", 1, "s3cret")
        val core = core(host = short.baseUrl(), db = "short")
        lookup()
        Thread.sleep(1100)
        // the expired addresses are served and refreshed on the executor after one second
        lookup()
        // The refresh is still in its one-second delay, so shutdownNow interrupts it.
        Thread.sleep(300)
        executor.shutdownNow()
        // the interrupted refresh has left its finally block before the next refresh asks
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(core.refreshHostSync("localhost"))
        short.close()
    }

    @Test
    fun connectionResultsMarkIpsAndRefreshWhenNoneIsLeft() {
        val core = core()
        val ips = lookup().ipList
        val chosen = ips.last()
        // Success on one address leaves it the only one returned; if localhost has a single
        // address, this holds trivially.
        core.onConnectionResult("localhost", null, chosen.inetAddress!!.hostAddress, true, "")
        assertEquals(listOf(chosen.ip), lookup().ipList.map { it.ip })

        // Failing every address leaves none usable; flush waits for the refresh this queues, which
        // is the second hit.
        ips.forEach { core.onConnectionResult("localhost", 80, it.inetAddress!!.hostAddress, false, "reset") }
        flush()
        assertEquals(2, server.hits())
        val cached = dao.queryAddressInfo("localhost", "", 2)!!.ipList
        // Each address keeps its failure message, and after the refresh at least one entry's fail
        // count is 0.
        assertTrue(ips.all { ip -> cached.any { it.ip == ip.ip && it.failMsg == "reset" } })
        assertTrue(cached.any { it.failCount == 0 })
    }

    @Test
    fun refreshReloadAndEvictReachTheServerAndCaches() {
        val core = core()
        assertEquals(0, core.shouldUseHttpDns("127.0.0.1"))
        assertEquals(0, core.shouldUseHttpDns("other.test"))
        lookup()
        assertTrue(core.checkDomainUnit("localhost", "unit-a", 60, "2"))
        assertFalse(core.checkDomainUnit("localhost", "unit-z", 60, "2"))
        assertTrue(core.refreshDomainUnit("localhost"))
        assertTrue(core.refreshHostSync("localhost"))
        assertEquals(4, server.hits())
        core.evictHost("localhost")
        assertNull(dao.queryAddressInfo("localhost", "", 2))
        lookup()
        assertEquals(5, server.hits())

        dao.saveWhiteList(listOf("other.test"))
        // reloadWhiteList picks up the saved list, so other.test goes from 0 to 1.
        core.reloadWhiteList()
        assertEquals(1, core.shouldUseHttpDns("other.test"))
    }
}

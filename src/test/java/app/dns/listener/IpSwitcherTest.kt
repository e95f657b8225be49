/*
 * Performs lookups through a client built with IPv6 on and a local config server whose ipv6_switch
 * config names a sort strategy per host. A lookup interceptor replaces the resolver and answers
 * from ips. The tests cover how each strategy orders or filters the answer, the events logged for
 * unknown hosts and emptied lists, how a failed connection lowers an address's weight, and the
 * sorters called directly. Every log message lands in logs, which the tests search for event
 * lines.
 */
package app.dns.listener

import app.cloud.CloudEnv
import app.dns.common.Request
import app.dns.common.Response
import app.dns.common.interceptor.Interceptor
import app.dns.core.NetEvent
import app.dns.core.event.CallContext
import app.telvolin.init.HeyCenterFactory
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.cloudconfig.CloudConfigServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IpSwitcherTest {
    private val logs = CopyOnWriteArrayList<String>()
    private val cloud = CloudConfigServer()
    private lateinit var center: HeyCenter
    /** The resolver's answer: d.test has IPv4 only, n.test no list, the others one IPv6 and one IPv4 address. */
    private var ips: (String) -> List<Pair<String, Int>> =
        { if (it == "d.test") listOf("192.0.2.1" to 0) else listOf("2001:db8::1" to 0, "192.0.2.1" to 0) }

    @Before
    fun start() {
        // other.test is absent from this map and n.test gets no strategy, which the unknown-host
        // test relies on.
        val body = """{"a.test":"ipv4_first","b.test":"ipv6_first","c.test":"ipv4_only","d.test":"ipv6_only",
            "e.test":"default"}""".toByteArray()
        cloud.put("ipv6_switch", 2, 1, body)
        // Points the release environment's urls at the local server before the center is built.
        CloudEnv.RELEASE.url = cloud.url()
        CloudEnv.RELEASE.configUrl = cloud.configUrl()
        val pool = Executors.newSingleThreadExecutor()
        center = HeyCenterFactory.createHeyCenter(OkHttpClient.Builder(), HeyConfig(
            RuntimeEnvironment.getApplication(), cloudProductId = "p9", iPv6Config = IPv6Config(true), threadPool = pool,
            logHook = Logger.ILogHook { _, _, msg, _ -> logs.add(msg); true }))!!
        // Shutting down and waiting lets the work submitted during creation finish before any test
        // performs a lookup.
        pool.shutdown()
        pool.awaitTermination(20, TimeUnit.SECONDS)
        // The interceptor reads ips on every call, so reassigning it changes later answers. n.test
        // gets a null list, and every address gets dnsType 1, ttl 60 and the weight paired with it
        // in ips.
        center.addLookupInterceptors(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response = chain.request().dnsIndex().host().let { host ->
                Response.Builder(chain.request()).ipList(
                    if (host == "n.test") null else ips(host).map { IpInfo(host, 1, 60L, "", it.first, weight = it.second) }).build()
            }
        })
    }

    @After
    fun stop() {
        cloud.close()
    }

    /**
     * Gives the reported ttl and the ips in their final order.
     */
    private fun lookup(host: String) = center.lookup(Request("http://$host/")).let { r -> r.ttl to r.ipList.map { it.ip } }

    /** Weights of 0 (as in every answer but the last test's) keep the resolver's order. */
    @Test
    fun namedHostsAreOrderedOrFiltered() {
        // Hosts named in the config report ttl 100. a puts IPv4 first, b puts IPv6 first, c drops
        // IPv6, and e (default) keeps the resolver's order.
        assertEquals(100 to listOf("192.0.2.1", "2001:db8::1"), lookup("a.test"))
        assertEquals(100 to listOf("2001:db8::1", "192.0.2.1"), lookup("b.test"))
        assertEquals(100 to listOf("192.0.2.1"), lookup("c.test"))
        assertEquals(100 to listOf("2001:db8::1", "192.0.2.1"), lookup("e.test"))
    }

    @Test
    fun unknownHostAndEmptiedListAreReported() {
        // An unlisted host keeps the resolver's order with ttl 120 and logs strategy_unknown. The
        // ipv6_only filter empties d's IPv4-only answer and logs strategy_missed, and n's null
        // list comes back empty.
        assertEquals(120 to listOf("2001:db8::1", "192.0.2.1"), lookup("other.test"))
        assertTrue(logs.any { it.startsWith("event strategy_unknown") && "other.test" in it })
        assertEquals(120 to emptyList<String>(), lookup("d.test"))
        assertTrue(logs.any { it.startsWith("event strategy_missed") && "d.test" in it })
        assertEquals(120 to emptyList<String>(), lookup("n.test"))
    }

    @Test
    fun failedIpLosesWeightAndIsReported() {
        // Both addresses start at weight 10, so the weighted order can only separate them after
        // the failure below.
        ips = { listOf("192.0.2.1" to 10, "192.0.2.2" to 10) }
        center.dispatchEvent(NetEvent.CONNECTION_FAILED, CallContext("http://e.test/"),
            InetSocketAddress(InetAddress.getByAddress("e.test", byteArrayOf(192.toByte(), 0, 2, 1)), 443))
        assertTrue(logs.any { it.startsWith("event 10002") && "address=192.0.2.1" in it })
        // 192.0.2.1 has weight 0 left, so the weighted order always puts it last; sorters keep it
        repeat(5) { for (host in listOf("a.test", "b.test", "e.test")) assertEquals(listOf("192.0.2.2", "192.0.2.1"), lookup(host).second) }
    }

    @Test
    fun statisticsEventsAreLogged() {
        // The statistics object logs through the center's logger, so the reported event appears in
        // logs as its name followed by its value map.
        HttpDnsStatistics(RuntimeEnvironment.getApplication(), 1, null, center.logger).reportEvent("e1", "k" to "v")
        assertTrue(logs.contains("event e1,value {k=v}"))
    }

    @Test
    fun sortersPutLoopbackBehindAndFiltersDropIt() {
        // The list puts both loopback addresses ahead of the public ones.
        val list = listOf("::1", "127.0.0.1", "2001:db8::1", "192.0.2.1").map { IpInfo("h", 1, 60L, "", it) }
        fun sort(name: String) = IpSortStrategy.SortStrategyFactory.forStrategy(name).sort(list).map { it.ip }
        // Only the two filters drop loopback; each keeps just the public address of its family.
        assertEquals(listOf("192.0.2.1"), sort("ipv4_only"))
        assertEquals(listOf("2001:db8::1"), sort("ipv6_only"))
        // The first-strategies keep every entry but move the public address of the preferred
        // family to the front.
        assertEquals("192.0.2.1", sort("ipv4_first")[0])
        assertEquals("2001:db8::1", sort("ipv6_first")[0])
    }
}

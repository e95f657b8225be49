/*
 * Checks the setup done by HeyCenterFactory. createHeyCenter returns null for a null config and
 * throws when the config has no context; otherwise it registers global services and center
 * components, and adds a single trace interceptor to the shared builder. initCloudClient is run
 * against a local config server. It returns null for a blank product id and adds a config version
 * request header. It takes newer configs named in response headers, and after an unreadable newer
 * body a new start still gets the last good config.
 */
package app.telvolin.init

import app.cloud.CloudClient
import app.cloud.CloudEnv
import com.heytap.common.api.ComponentLookup
import app.service.ICoreService
import app.service.IHttpClientService
import app.service.UnexpectedCallback
import com.heytap.common.api.DnsService
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.ipswitcher.config.IpSwitchConfig
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.extension.StatConfig
import com.heytap.nearx.okhttp.trace.TraceInterceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.DefaultUserAgent
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.core.DnsConfig
import httpdns.core.HttpDnsCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.cloudconfig.CloudConfigServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeyCenterFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun nullConfigOrNoContext() {
        assertNull(HeyCenterFactory.createHeyCenter(OkHttpClient.Builder(), null))
        val e = runCatching { HeyCenterFactory.createHeyCenter(OkHttpClient.Builder(), HeyConfig(null)) }.exceptionOrNull()
        assertEquals("ensure you have set correct application Context !!", e?.message)
    }

    @Test
    fun createRegistersAndStarts() {
        val builder = OkHttpClient.Builder()
        // A single-thread pool passed as threadPool lets the test wait for the queued init work by
        // shutting the pool down and awaiting termination.
        val pool = Executors.newSingleThreadExecutor()
        val unexpected = object : UnexpectedCallback {}
        val config = HeyConfig(context, cloudProductId = "p10", statConfig = StatConfig(true), threadPool = pool,
            appTraceConfig = AppTraceConfig(true), unexpectedCallback = unexpected)
        // Both centers share one builder, and the later count of exactly one TraceInterceptor
        // shows that the second create adds no duplicate.
        val allnetCenter = HeyCenterFactory.createHeyCenter(builder, config.copy(extDnsConf = AllnetDnsConfig(true)))!!
        val center = HeyCenterFactory.createHeyCenter(builder, config.copy(httpDnsConfig = DnsConfig(true)))!!
        pool.shutdown()
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS))
        listOf(ICoreService::class.java, IRequestHandler::class.java, IHttpClientService::class.java)
            .forEach { assertNotNull(HeyCenter.getService(it)) }
        listOf(ComponentLookup::class.java, HttpStatHelper::class.java).forEach { assertNotNull(center.getComponent(it)) }
        assertEquals(unexpected, center.getComponent(UnexpectedCallback::class.java))
        // Either DNS config, the allnet one or the plain one, leaves an HttpDnsCore as the
        // DnsService component.
        listOf(allnetCenter, center).forEach { assertTrue(it.getComponent(DnsService::class.java) is HttpDnsCore) }
        assertEquals(1, builder.interceptors().count { it is TraceInterceptor })
        // the init task built the cloud client, which its center handler registered
        assertNotNull(center.getComponent(CloudClient::class.java))
        // With no agent configured, the center adds the default User-Agent to request headers.
        assertEquals(DefaultUserAgent.get(), center.requestHeaders("http://h.test/")["User-Agent"])
    }

    @Test
    fun initCloudClientJoinsTheChains() {
        val center = HeyCenter(context, com.heytap.common.Logger(null))
        // A blank product id yields no cloud client.
        assertNull(HeyCenterFactory.initCloudClient(center, HeyConfig(context, cloudProductId = " ")))
        CloudConfigServer().use { cloud ->
            val body = """{"a.test":"ipv6_only"}""".toByteArray()
            cloud.put("ipv6_switch", 2, 3, body)
            // Both release urls must be set before initCloudClient so that the client fetches from
            // the local server.
            CloudEnv.RELEASE.url = cloud.url()
            CloudEnv.RELEASE.configUrl = cloud.configUrl()
            val client = HeyCenterFactory.initCloudClient(center, HeyConfig(context, cloudProductId = "p11", iPv6Config = IPv6Config(true)))!!
            // Before any update the header carries the product id and version 0, joined by a
            // colon.
            assertEquals("p11:0", center.requestHeaders("http://h.test/")[RequestHeaderHandler.CONF_VERSION_HEADER])
            val delivered = CountDownLatch(1)
            client.observe(IpSwitchConfig::class.java) { if (it.strategies["a.test"] == "ipv6_only") delivered.countDown() }
            // a response telling of newer configs makes the client check and take them
            center.handleResponseHeaders("http://h.test/") { if (it == RequestHeaderHandler.CONF_VERSION_HEADER) "p11:3" else null }
            assertTrue(delivered.await(20, TimeUnit.SECONDS))
            // an unreadable newer body leaves no file behind: the next start still hands on version 3
            cloud.put("ipv6_switch", 2, 4, "not json".toByteArray())
            // checkUpdate reports false when the newer body cannot be parsed.
            assertFalse(client.checkUpdate())
            // A fresh center and client for the same product hand the version 3 config to a new
            // observer at once, since the assertion follows observe directly.
            val next = HeyCenterFactory.initCloudClient(HeyCenter(context, com.heytap.common.Logger(null)), HeyConfig(context, cloudProductId = "p11", iPv6Config = IPv6Config(true)))!!
            var kept: IpSwitchConfig? = null
            next.observe(IpSwitchConfig::class.java) { kept = it }
            assertEquals("ipv6_only", kept?.strategies?.get("a.test"))
        }
    }
}

/*
 * Tests the retry rules applied to responses and failures. Special status codes lead to a retry
 * pinned to an IP taken from a header, or to a DNS host eviction. Server errors and IO failures
 * evict pooled connections, and per-request RetryTag options override client settings for
 * redirects and connect retries. Connect-failure retries are capped by the registered DnsService
 * and RetryComponent. A loopback ServerSocket gives routes a live address, and the DnsService stub
 * only records evicted hosts.
 */
package app.telvolin.init

import app.cloud.RetryOption
import app.cloud.RetryTag
import com.heytap.common.Logger
import com.heytap.common.api.DnsService
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.bj
import com.heytap.nearx.tap.bk
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.UnknownHostException

class RetryHelperTest {
    /**
     * Port 0 picks a free loopback port, and the backlog of 50 lets connections complete without
     * accept ever being called.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * The url only needs a port that matches the server; the route carries the real socket
     * address, so the reserved .test host is never looked up for connecting.
     */
    private val url = "http://api.example.test:${server.localPort}/x"
    private val address = Address(HttpUrl.get(url))
    private val route = Route(address, Proxy.NO_PROXY, server.localSocketAddress as InetSocketAddress)
    /**
     * Redirects and connect retries are both off on this client, so any true answer in the switch
     * tests must come from the RetryTag.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).retryOnConnectionFailure(false).build()
    private val evicted = mutableListOf<String>()
    private val center = HeyCenter(null, Logger(Logger.LogLevel.LEVEL_NONE))
    private val dns = object : DnsService {
        override fun evictHost(host: String) { evicted += host }
        override fun onConnectionResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String) {}
        override fun shouldUseHttpDns(host: String) = 1
        override fun reportAllnetResult(url: String, ip: String, type: Int, success: Boolean, isRetry: Boolean, error: String) {}
    }

    @After
    fun close() = server.close()

    /**
     * A null tag builds a request with no RetryTag, leaving the decision to the client's settings.
     */
    private fun request(tag: RetryTag? = RetryTag()) =
        Request.Builder().url(url).apply { if (tag != null) tag(RetryTag::class.java, tag) }.build()

    private fun connected() = bk(client.connectionPool(), address).also { it.a(route) }

    @Test
    fun code399RetriesWithLastIpAndMaxRetryAndReleasesConnection() {
        val stream = bk(client.connectionPool(), address)
        val socket = stream.a(route)
        val response = Response(request(), 399, mapOf("" to "not-an-ip,192.0.2.7"))
        val retry = RetryHelper.buildRetryRequest(center, stream, route, response)!!
        assertEquals("192.0.2.7", retry.header(""))
        assertTrue(retry.headers().values.containsAll(listOf(server.inetAddress.hostAddress, "TRUE")))
        assertTrue(socket.isClosed)
    }

    @Test
    fun routeRetryOncePerRequestOnlyAfter399() {
        val tag = RetryTag()
        val retry = request(tag).newBuilder().header("", "192.0.2.7").build()
        // While the tag's status code is not yet 399, no route retry is built, even with the IP
        // header present.
        assertNull(RetryRules.buildRouteRetry(retry, bj.a(listOf(route)), route))
        tag.setStatusCode(399)
        val routes = RetryRules.buildRouteRetry(retry, bj.a(listOf(route)), route)!!.c()
        assertEquals(InetSocketAddress(InetAddress.getByName("192.0.2.7"), server.localPort), routes.single().socketAddress())
        // Passing null in place of the route selection throws InterruptedIOException instead of
        // returning.
        assertThrowsInterrupted { RetryRules.buildRouteRetry(retry, null, route) }
    }

    private fun assertThrowsInterrupted(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is InterruptedIOException)

    @Test
    fun code389EvictsHostAndRetriesOnceOtherCodesGiveNull() {
        center.regComponent(DnsService::class.java, dns)
        val req = request()
        // The first 389 returns the same request for one retry and the second returns null. Both
        // calls evict the host through the DnsService, so the host is recorded twice.
        assertSame(req, RetryRules.resolveRetryRequest(center, null, route, Response(req, 389, emptyMap())))
        assertNull(RetryRules.resolveRetryRequest(center, null, route, Response(req, 389, emptyMap())))
        assertEquals(listOf("api.example.test", "api.example.test"), evicted)
        // Other codes, such as 503, give no retry request.
        assertNull(RetryRules.resolveRetryRequest(center, connected(), route, Response(req, 503, emptyMap())))
    }

    @Test
    fun evictsPooledConnectionsOnServerErrorAndIoFailure() {
        val kept = connected().a(route)
        // A 404 and a non-IO exception leave the pooled connection open, while a 500 closes it and
        // so does an IOException.
        RetryHelper.evictOnServerError(Response(request(), 404, emptyMap()), client, address)
        RetryHelper.evictOnFailure(IllegalStateException(), client, connected())
        assertFalse(kept.isClosed)
        RetryHelper.evictOnServerError(Response(request(), 500, emptyMap()), client, address)
        assertTrue(kept.isClosed)
        val next = connected().a(route)
        RetryHelper.evictOnFailure(IOException("reset"), client, connected())
        assertTrue(next.isClosed)
    }

    @Test
    fun redirectAndConnectRetrySwitchesFromTagElseClient() {
        val tag = RetryTag(followRedirect = RetryOption.TRUE, retryOnConnectFailure = RetryOption.TRUE)
        assertTrue(RetryHelper.isFollowRedirect(request(tag), client))
        // followRedirect alone does not turn on the secondary redirect switch, which has its own
        // option.
        assertFalse(RetryHelper.isFollowRedirectSecondary(request(tag), client))
        assertTrue(RetryHelper.isFollowRedirectSecondary(request(RetryTag(followRedirectSecondary = RetryOption.TRUE)), client))
        assertTrue(RetryHelper.shouldRetryOnConnectionFailure(request(tag), client))
        assertFalse(RetryHelper.shouldRetryOnConnectionFailure(request(null), client))
        // Without a tag the client decides: a default OkHttpClient allows both retries and
        // redirects, while the test client allows neither.
        assertTrue(RetryHelper.shouldRetryOnConnectionFailure(request(null), OkHttpClient()))
        assertTrue(RetryHelper.isFollowRedirect(request(null), OkHttpClient()))
    }

    /**
     * This chain only exposes the request, and proceed throws, so the retry checks must decide
     * without sending anything.
     */
    private fun chain(req: Request) = object : Interceptor.Chain {
        override fun request() = req
        override fun proceed(request: Request) = throw UnsupportedOperationException()
    }

    @Test
    fun connectRetriesCountAgainstDnsAndRetryComponentLimits() {
        val failed = IOException("failed to connect to host")
        val chain = chain(request())
        // Without a registered DnsService, a connect failure is not retried.
        assertFalse(RetryHelper.retryOnConnectFailure(center, chain, failed))
        center.regComponent(DnsService::class.java, dns)
        assertTrue(RetryHelper.retryOnConnectFailure(center, chain, failed))
        // UnknownHostException is refused with only DNS registered, but it is retried once a
        // RetryComponent is added.
        assertFalse(RetryHelper.retryOnConnectFailure(center, chain, UnknownHostException()))
        // On this same request, two more failures are retried after registering RetryComponent(3),
        // and the third is refused.
        center.regComponent(com.heytap.retry.RetryComponent::class.java, com.heytap.retry.RetryComponent(3))
        assertTrue(RetryHelper.retryOnConnectFailure(center, chain, UnknownHostException()))
        assertTrue(RetryHelper.retryOnConnectFailure(center, chain, failed))
        assertFalse(RetryHelper.retryOnConnectFailure(center, chain, failed))
        // A fresh request that fails with a timeout message is not retried.
        assertFalse(RetryHelper.retryOnConnectFailure(center, chain(request()), IOException("timeout")))
    }
}

/*
 * Decides how the HTTP stack retries, follows redirects and evicts pooled connections. RetryHelper
 * is the entry point: buildRetryRequest hands status-code decisions to RetryRules, and the
 * redirect and retry checks read the request's RetryTag, falling back to the OkHttpClient setting
 * when the tag is absent or NONE. retryOnConnectFailure compares the value limiter.c returns for
 * the request against limits from the DNS and retry components, then stores the next attempt
 * number with limiter.d. Once-only rules for 389 and 399 live in counters on the RetryTag, so they
 * hold only while that tag stays with the retried request.
 */
package app.telvolin.init

import app.cloud.RetryOption
import app.cloud.RetryTag
import com.heytap.common.api.DnsService
import com.heytap.common.util.IpAddressParser
import com.heytap.common.util.HostUtils
import com.heytap.common.util.RandomPicker

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ad
import com.heytap.nearx.tap.ah
import com.heytap.nearx.tap.bi
import com.heytap.nearx.tap.bj
import com.heytap.nearx.tap.bk
import com.heytap.nearx.taphttp.core.HeyCenter

import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * 重试规则解析器。
 *
 * 将 399、389 等业务错误码转换为新的 [Request] 实例。
 */
object RetryHelper {

    /**
     * 根据服务端返回的错误码构建重试请求。
     *
     * @param recordedRequest 当前的连接流，重试前用于清理连接
     * @param response        当前失败的响应
     * @param route           当前连接使用的路由
     * @return 构建好的新请求；无需重试时返回 null
     */
    @JvmStatic
    fun buildRetryRequest(
        heyCenter: HeyCenter?,
        recordedRequest: bk?,
        route: Route?,
        response: Response
    ): Request? {
        // Passes all four arguments through unchanged, so null heyCenter or recordedRequest are
        // handled in RetryRules.
        return RetryRules.resolveRetryRequest(heyCenter, recordedRequest, route, response)
    }

    /**
     * 5xx 错误时清理连接池中的对应连接。
     *
     * @param response HTTP 响应
     * @param client   当前使用的 OkHttpClient 实例
     */
    @JvmStatic
    fun evictOnServerError(response: Response?, client: OkHttpClient, address: Address?) {
        // Codes of 500 and above evict; a 404, for example, leaves the pool alone. A null address
        // skips eviction.
        if (response != null && response.code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (address != null) {
                client.connectionPool().evict(address)
            }
        }
    }

    /**
     * 异常时清理连接池中的对应连接。
     *
     * @param exception 异常实例
     * @param client    OkHttpClient
     * @param req       本次请求的路由信息
     */
    @JvmStatic
    fun evictOnFailure(exception: Exception, client: OkHttpClient, req: bk) {
        // Only bi or IOException instances evict. Any other exception leaves the pool unchanged,
        // as does a null req.a_4.
        if (exception is bi || exception is IOException) {
            val address = req.a_4
            if (address != null) {
                client.connectionPool().evict(address)
            }
        }
    }

    /**
     * 自定义重定向需查询 [RetryTag]；未配置时回退到 OkHttpClient。
     *
     * @param request HTTP 请求
     * @param client  OkHttpClient
     * @return true 允许重定向，false 不允许
     */
    @JvmStatic
    fun isFollowRedirect(request: Request, client: OkHttpClient): Boolean {
        val retryTag = request.tag(RetryTag::class.java)
        // TRUE yields true and any other non-NONE option yields false. A missing tag or NONE
        // defers to client.followRedirects().
        return if (retryTag == null || retryTag.followRedirect == RetryOption.NONE) {
            client.followRedirects()
        } else (retryTag.followRedirect == RetryOption.TRUE)
    }

    /**
     * 判断连接失败时是否应重试。
     *
     * 若为 "connect" 相关 IOException 或 UnknownHostException，且未超过最大重试次数，则返回 true。
     */
    @JvmStatic
    fun retryOnConnectFailure(
        heyCenter: HeyCenter?,
        chain: Interceptor.Chain,
        ex: IOException
    ): Boolean {
        val exMsg = ex.message
        // Returns false unless the message contains lowercase "connect" or the exception is
        // UnknownHostException. For example, "Failed to connect to host" passes, while a message
        // of "timeout" does not.
        if ((exMsg == null || !exMsg.contains("connect")) && ex !is UnknownHostException) {
            return false
        }

        val logger = heyCenter?.logger
        val req = chain.request()
        val limiter = ah.a_4

        val curRetConnectCount = limiter.c(req)

        // Max retry count configured by the DNS component for this host
        val dnsComponent = heyCenter?.getComponent(DnsService::class.java)
        // The value from shouldUseHttpDns is used as a numeric retry limit for this host. It is
        // null when there is no center or DNS component.
        val shouldUseHttpDns = if (heyCenter != null && dnsComponent != null) {
            dnsComponent.shouldUseHttpDns(req.url.host())
        } else {
            null
        }

        // Get max retry count from Retry component
        val retry = heyCenter?.getComponent(com.heytap.retry.RetryComponent::class.java)
        val maxRetryConnectionCount = retry?.maxRetryCount(req.url.host())


        // Two limits use the larger one. A single limit is used alone. With no limit the bound is
        // 0, so no retry happens. Example: limits 2 and 3 give 3, so counts 0 to 2 retry and count
        // 3 is refused.
        val shouldAllowRetry = curRetConnectCount < (if (shouldUseHttpDns != null && maxRetryConnectionCount != null) {
            maxOf(shouldUseHttpDns, maxRetryConnectionCount)
        } else {
            shouldUseHttpDns ?: maxRetryConnectionCount ?: 0
        })

        if (!shouldAllowRetry) {
            return false
        }

        // Starting from 0, the stored and logged attempt number is 1.
        val attemptCount = curRetConnectCount + 1
        limiter.d(req, attemptCount)

        logger?.info("RetryStub Custom", "enterRetry start ,number $attemptCount of retry times , url is ${req.url}")
        limiter.d(req)
        return true
    }

    /**
     * 自定义重定向需查询 [RetryTag]；未配置时回退到 OkHttpClient。
     *
     * @param request HTTP 请求
     * @param client  OkHttpClient
     * @return true 允许重定向，false 不允许
     */
    @JvmStatic
    fun isFollowRedirectSecondary(request: Request, client: OkHttpClient): Boolean {
        val retryTag = request.tag(RetryTag::class.java)
        return if (retryTag == null || retryTag.followRedirectSecondary == RetryOption.NONE) {
            client.followRedirects()
        } else (retryTag.followRedirectSecondary == RetryOption.TRUE)
    }

    @JvmStatic
    fun shouldRetryOnConnectionFailure(request: Request, client: OkHttpClient): Boolean {
        val tag = ad.a(request)
        val option = tag?.retryOnConnectFailure

        // Same three-way rule as the redirect checks, but the tag comes from ad.a(request) and the
        // fallback is client.retryOnConnectionFailure().
        return if (option != null && option !== RetryOption.NONE) {
            option === RetryOption.TRUE
        } else client.retryOnConnectionFailure()
    }
}

/**
 * 根据错误码 + 请求参数计算出新的 Request（或 null）。
 */
object RetryRules {

    /**
     * 根据服务端返回的错误码决策重试动作。
     *
     * @param recordedRequest 当前的连接流，重试前用于清理连接
     * @param route           路由信息
     * @param clientResponse  当前失败的响应
     */
    @JvmStatic
    fun resolveRetryRequest(
        heyCenter: HeyCenter?,
        recordedRequest: bk?,
        route: Route?,
        clientResponse: Response
    ): Request? {
        val logger = heyCenter?.logger
        val clientRequest = clientResponse.request()

        val dnsComponent = heyCenter?.getComponent(DnsService::class.java)
        // Only 399 and 389 produce a request; every other code returns null, meaning no retry.
        return when (val code = clientResponse.code()) {
            // Builds a copy carrying a randomly chosen valid IP from the response header and, when
            // known, the previous route's address as Last-Ip. MAX-RETRY is set even when no valid
            // IP was found.
            399 -> { // 399 规则
                val currentIp = pickRandomIp(clientResponse.header(""))
                val newRequest = clientRequest.newBuilder()

                if (!currentIp.isNullOrEmpty()) {
                    route?.socketAddress()?.address?.hostAddress?.let { lastIp ->
                        newRequest.header("Last-Ip", lastIp)
                    }
                    newRequest.header("", currentIp)
                }
                newRequest.header("MAX-RETRY", "TRUE")
                if (recordedRequest != null) {
                    recordedRequest.e()
                }
                logger?.info("RetryStub", "$code code clear the connection")
                newRequest.build()
            }
            // The host is evicted from DNS first, even when this 389 is not retried.
            389 -> {
                // Evict connection when 389 is received
                dnsComponent?.evictHost(clientRequest.url().host())

                val retryCounter = clientRequest.tag(RetryTag::class.java)?.retryCounter

                // 检查是否已经重试过
                if (retryCounter != null && HostUtils.orZero(retryCounter.count()) > 0) {
                    logger?.warn("RetryStub", "389 retry just only once")
                    return null // null 代表不重试
                }

                // 记录第一次重试
                retryCounter?.setCount(1)

                if (recordedRequest != null) recordedRequest.e()
                logger?.info("RetryStub", "$code code clear the connection")
                // The same request object is returned, so its tag keeps count 1 and a second 389
                // returns null.
                clientRequest
            }
            else -> null
        }
    }

    /**
     * Only DIRECT routes are rewritten, keeping address, proxy and port. IPv4 goes through
     * getByAddress so the host name stays attached, while IPv6 is resolved with getByName.
     */
    private fun resolveRouteAddress(route: Route, ip: String): Route {
        val address = route.address()
        val host = address.url().host()
        val proxy = route.proxy()
        val socketAddress = route.socketAddress()
        if (proxy.type() === Proxy.Type.DIRECT) {

            val inetAddress =
                if (IpAddressParser.isIpv4(ip)) { // 判断是否为 IPv4 地址
                    InetAddress.getByAddress(host, IpAddressParser.ipToBytes(ip))
                } else if(IpAddressParser.isIpv6(ip)) { // 判断是否为 IPv6 地址
                    InetAddress.getByName(ip)
                } else null
            val inetSocketAddress = InetSocketAddress(inetAddress, socketAddress.port)
            return Route(address, proxy, inetSocketAddress)
        }
        return route
    }

    /**
     * Acts only when the tag's statusCode is 399. It throws InterruptedIOException on a second
     * attempt.
     */
    @JvmStatic
    fun buildRouteRetry(
        clientRequest: Request,
        all: bj.a?,
        route: Route?
    ): bj.a? {
        val statusCode = clientRequest.tag(RetryTag::class.java)?.statusCode()
        if (statusCode == null || statusCode != 399) return null

        val fetchIpList =
            clientRequest.header("")

        val retry399Counter = clientRequest.tag(RetryTag::class.java)?.retry399Counter
        if (retry399Counter != null && retry399Counter.count() > 0) {
            throw InterruptedIOException("399 cant't retry more than once")
        }
        //设置重试次数
        retry399Counter?.setCount(1)

        val routes = fetchIpList?.let {
            val fastIp = it.split(Regex(",")).firstOrNull()
            if (fastIp != null && IpAddressParser.isIp(fastIp)) {
                all?.c()?.let { all ->
                    all.map { route ->
                        resolveRouteAddress(route, fastIp)
                    }
                } ?: route?.let { r ->
                    mutableListOf(resolveRouteAddress(r, fastIp))
                }
            } else {
                null
            }

        }
        // A null or empty route list returns null, so no route-based retry is built.
        return if (routes == null || routes.isEmpty()) null else bj.a(routes)
    }

    /**
     * 从逗号分隔的 IP 列表中随机选取一个有效 IP。
     */
    private fun pickRandomIp(ipListString: String?): String? {
        val ipList = ipListString ?: return null
        if (ipList.isEmpty()) return null
        val ips = ipList.split(",").filter { IpAddressParser.isIp(it) && it.trim().isNotEmpty() }
        if (ips.isEmpty()) return null
        return ips[RandomPicker.pick(ips.size)]
    }
}

/*
 * Handles one DNS lookup in the interceptor chain. It reads the routing flags already on the
 * request and gets addresses from DnsUnionLogic or ExtDns. With addresses in hand it builds a
 * response itself; otherwise it hands the request on with chain.proceed. On the white-list path it
 * also stores the resolved unit set on the request as a string flag.
 */
package httpdns.core

import app.dns.common.Response
import com.heytap.common.Logger
import app.dns.common.interceptor.Interceptor.Chain
import app.dns.common.interceptor.Interceptor
import com.heytap.httpdns.allnet.ExtDns
import java.net.UnknownHostException
import okhttp3.httpdns.IpInfo

/**
 * DNS 组合拦截器，根据白名单判断选择 HTTPDNS 或 ALLNET 解析策略
 *
 * 作为 [Interceptor] 注册在 [Chain] 中，按以下决策链选择 DNS 解析策略：
 *
 * 1. 若域名被标记为强制本地 DNS（force_local_dns），直接交给链上后续处理
 * 2. 若域名命中 HTTPDNS 白名单，使用 [DnsUnionLogic] 得到的域名单元和 IP 列表组装结果
 * 3. 若域名不在白名单但 ALLNET HTTPDNS 开关已开启，使用 ALLNET 解析
 * 4. 得到的 IP 列表为空时交给链上后续处理
 */
class DnsCombineInterceptor(
    private val dnsCombineLogic: DnsUnionLogic,
    private val logger: Logger?,
    private val allnetEnabled: Boolean
) : Interceptor {
    @Throws(UnknownHostException::class)
    override fun intercept(chain: Chain): Response {
        val request = chain.request()
        if (request.getBoolean(RouteFlags.forceLocalDnsKey())) {
            logger?.info("DnsCombineInterceptor", "domain force local dns")
            return chain.proceed(request)
        }

        var dnUnitSet: String? = null
        var ipList: Collection<IpInfo>? = null
        if (request.getBoolean(RouteFlags.whiteListKey())) {
            logger?.info("DnsCombineInterceptor", "enter domain unit and ipList")
            val result = dnsCombineLogic.lookupDnUnitAndIps(request.dnsIndex())
            dnUnitSet = result.first
            ipList = result.second
            // lookupDnUnitAndIps falls back to an empty string after a sync pull, so this check
            // passes there too and an empty unit set is stored on the request.
            if (dnUnitSet != null) {
                request.putString(RouteFlags.dnUnitSetKey(), dnUnitSet)
            }
        } else if (allnetEnabled) {
            logger?.info("DnsCombineInterceptor", "dns unit ignore,for not in white list")
            val host = request.dnsIndex().host()
            val url = request.url()
            val shouldUseHTTPDNS = !request.isLocalDnsOnly()
            // The local-DNS-only flag is inverted to tell ExtDns whether it may use HTTPDNS. A
            // null ExtDns instance leaves ipList null, which falls through to the chain below.
            ipList = ExtDns.getInstance()?.lookup(host, url, shouldUseHTTPDNS)
        } else {
            logger?.info("DnsCombineInterceptor", "dns unit ignore,for not in white list and allnetHttpDnsEnable false")
            ipList= emptyList()
        }

        // Null and empty lists are treated alike, so this interceptor never answers with an empty
        // address list.
        if (ipList == null || ipList.isEmpty()) {
            return chain.proceed(request)
        }
        val builder = Response.Builder(chain.request())
        builder.ipList(ipList.toMutableList())
        // The built response carries only the request, the IP list and code 100.
        builder.code(100)
        return builder.build()
    }
}

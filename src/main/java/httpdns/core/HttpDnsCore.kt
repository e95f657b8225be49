/*
 * Builds the HTTPDNS stack once at construction and connects it to HeyCenter. A single
 * ServerHostProvider is shared by the white list and the domain unit logic. dnsUnionLogic stays
 * null while HTTPDNS is disabled, so each method using it checks for null and then behaves as if
 * nothing matched. Lookups are served by the two registered interceptors. This class feeds
 * connection outcomes back into cached IP records, tells callers which DNS path a host should use,
 * and adds or reads headers on every request through the registered handlers.
 */
package httpdns.core

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.httpdns.core.HttpDnsEnvironment
import com.heytap.common.ResolveType
import com.heytap.common.api.ComponentLookup
import com.heytap.common.api.DnsService
import com.heytap.common.api.IpVerifier
import com.heytap.common.api.RequestHeaderHandle
import com.heytap.common.api.ResponseHeaderInterceptor
import com.heytap.common.util.Clock
import com.heytap.common.util.HostUtils
import com.heytap.config.ConfigCache
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.allnet.ExtDns
import app.httpdns.gslb.GslbCommandHandler
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

/**
 * HTTPDNS 核心编排类
 *
 * 组装所有 HTTPDNS 子模块并注册到网络库的 lookup 拦截器链、
 * 请求头处理器和响应头拦截器中。主要职责包括：
 *
 * - 初始化服务主机管理器（[ServerHostManager]）和白名单管理器（[WhiteListManager]），
 *   开启 HTTPDNS 时再创建 [DnsUnionLogic]、域名单元管理器（[DomainUnitManager]）和 DNS 列表管理器（[DnsListManager]）
 * - 注册 [WhiteListInterceptor]、[DnsCombineInterceptor] 到 [heyCenter] 的 lookup 拦截器链中
 * - 实现 [DnsService] 接口，提供白名单判断、连接结果记录和 ALLNET 结果上报能力
 * - 注册请求头处理器，为每个 HTTP 请求注入 TAP-SET、GSLB 相关和 Route-Data 请求头
 * - 注册响应头拦截器，将 TAP-GSLB 响应头交给 [GslbCommandHandler] 处理
 */
class HttpDnsCore(
    private val heyCenter: HeyCenter,
    private val envVar: HttpDnsEnvironment,
    private val httpDnsConfig: DnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: DnsDao,
    private val spConfig: SharedPreferences,
    private val configCache: ConfigCache?,
    private val ioExecutor: ExecutorService?
) : DnsService {
    val deviceResource: HttpDnsContext
    private val serverHostManager: ServerHostManager
    val whiteListManager: WhiteListManager
    var dnsUnionLogic: DnsUnionLogic? = null
        private set
    /**
     * Lazy, so the GSLB handler, which receives this instance, is created only on the first header
     * it builds or reads.
     */
    private val gslbHandler by lazy { GslbCommandHandler(this) }

    init {
        // A missing ComponentLookup throws here and aborts construction; the stats helper may be
        // absent.
        val componentLookup: ComponentLookup = heyCenter.getComponent(ComponentLookup::class.java)!!
        val httpStatHelper: HttpStatHelper? = heyCenter.getComponent(HttpStatHelper::class.java)
        val context = HttpDnsContext(
            heyCenter.getContext(), heyCenter.getLogger(), this.spConfig, componentLookup,
            this.ioExecutor ?: HeyCenter.IOExcPool
        )
        this.deviceResource = context
        serverHostManager = ServerHostManager(this.envVar, this.httpDnsConfig, context, this.dnsDao, httpStatHelper)
        val dnsServiceClient: ServerHostProvider =
            ServerHostProvider(
                this.envVar, deviceResource.logger(), this.configCache,
                ServerHost.create(this.envVar, serverHostManager)
            )
        whiteListManager = WhiteListManager(
            this.envVar, this.httpDnsConfig, this.deviceResource, this.dnsDao,
            dnsServiceClient, httpStatHelper
        )
        // The white list loads on the executor, so lookups made right after construction can run
        // before it has finished.
        deviceResource.executor().execute(Runnable {
            whiteListManager.initWhiteList(
                httpDnsConfig.innerWhiteList()
            )
        })
        // The white-list interceptor is added before DnsCombineInterceptor.
        heyCenter.addLookupInterceptors(
            WhiteListInterceptor(
                whiteListManager, heyCenter.getLogger()
            )
        )
        if (this.httpDnsConfig.isHttpDnsEnabled()) {
            val union = DnsUnionLogic(
                this.envVar, this.httpDnsConfig, deviceResource, this.dnsDao,
                dnsServiceClient, httpStatHelper
            )
            this.dnsUnionLogic = union
            heyCenter.addLookupInterceptors(DnsCombineInterceptor(union, heyCenter.getLogger(),
                allnetDnsConfig.allnetHttpDnsEnable())
            )
            DomainUnitManager(this.httpDnsConfig, deviceResource, this.dnsDao, httpStatHelper)
            DnsListManager(this.httpDnsConfig, deviceResource, this.dnsDao)
        }
        if (allnetDnsConfig.allnetHttpDnsEnable()) {
            ExtDns.initialize(
                deviceResource.context(),
                allnetDnsConfig.appId(),
                allnetDnsConfig.appSecret(),
                allnetDnsConfig.env(),
                this.ioExecutor ?: HeyCenter.IOExcPool
            )
        }
        // The default verifier is registered only when none exists, so an earlier registration is
        // kept.
        if (HeyCenter.getService(IpVerifier::class.java) == null) {
            HeyCenter.addService(IpVerifier::class.java, IpVerifier.Default)
        }
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandle {
            override fun handle(url: String): Map<String, String> {
                return buildRequestHeaders(url)
            }
        })
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun intercept(url: String, headerGet: (String) -> String?) {
                handleResponseHeaders(url, headerGet)
            }
        })
    }

    override fun evictHost(host: String) {
        whiteListManager.evictHost(host)
    }

    @Throws(UnknownHostException::class)
    override fun onConnectionResult(
        host: String,
        port: Int?,
        connIp: String,
        success: Boolean,
        errorMsg: String
    ) {
        // Hosts outside the white list are ignored, so their connection results change nothing
        // here.
        if (!isInWhiteList(host)) {
            return
        }
        val addressInfo: AddressInfo = dnsUnionLogic?.getCachedAddressInfo(host)
            ?: AddressInfo(host, ResolveType.TYPE_HTTP.value(), HostUtils.orEmpty(deviceResource.deviceInfo().carrier()))
        val dnUnit = HostUtils.orEmpty(
            dnsUnionLogic?.getDnUnitSet(host)
        )
        val carrier = deviceResource.deviceInfo().carrier()
        val matchList: MutableList<IpInfo> = ArrayList()
        // An IP matches when its carrier equals the current one and its address, normalized
        // through InetAddress, equals connIp. getByName can throw UnknownHostException out of this
        // method.
        for (ipInfo in addressInfo.ipList) {
            val isConnectedIp: Boolean =
                ipInfo.carrier == carrier && InetAddress.getByName(ipInfo.ip).hostAddress == connIp
            if (isConnectedIp) {
                matchList.add(ipInfo)
            }
        }
        val ipMatchList: MutableList<IpInfo> = ArrayList()
        for (matchIp in matchList) {
            // A null port matches every port.
            if (port == null || port == matchIp.port) {
                ipMatchList.add(matchIp)
            }
        }

        val modifyList: MutableList<IpInfo> = ArrayList()
        for (matchedIp in ipMatchList) {
            // On success, each match becomes latelyIp (the last one wins) and is persisted only
            // when markSuccess reports a change. On failure, every match is marked failed and
            // persisted.
            if (success) {
                addressInfo.latelyIp = matchedIp
                if (matchedIp.markSuccess()) {
                    modifyList.add(matchedIp)
                    deviceResource.logger()
                        .debug("HttpDnsCore", "mark ip success:" + matchedIp)
                }
            } else {
                matchedIp.markFailed(1, Clock.now(), errorMsg)
                deviceResource.logger()
                    .info("HttpDnsCore", "mark IP failed:" + matchedIp)
                modifyList.add(matchedIp)
            }
        }
        dnsDao.updateIpInfo(modifyList)
        // Runs on the executor. After a failure that leaves no available IP, it refetches without
        // delay, skipping hosts with no known unit while unit sets are enabled.
        deviceResource.executor().execute(Runnable {
            if (!addressInfo.isAddressAvailable() && !success
            ) {
                deviceResource.logger().info("HttpDnsCore",
                    "refresh dns dnSet " + dnUnit + " for has not available ip info")
                if (!httpDnsConfig.isDnUnitSetEnabled() || !dnUnit.isEmpty()
                ) {
                    dnsUnionLogic?.refreshAddress(addressInfo, false, false, false)
                }
            }
        })
    }

    /**
     * Returns 0 or 1 from local checks, or ExtDns's white status for other hosts when ALLNET is on
     * (0 if there is no instance). The white list is checked before the IP-literal test, so a
     * listed host always gets 1.
     */
    override fun shouldUseHttpDns(host: String): Int {
        if (!httpDnsConfig.isHttpDnsEnabled()) {
            return 0
        }

        val ipVerifier: IpVerifier? = HeyCenter.getService(IpVerifier::class.java)
        return if (isInWhiteList(host)) {
            1
        } else if (ipVerifier != null && ipVerifier.verifyAsIpAddress(host)) {
            0
        } else if (allnetDnsConfig.allnetHttpDnsEnable()) {
            val extDns: ExtDns? = ExtDns.getInstance()
            val allnetWhiteStatus: Int? = extDns?.whiteStatus()
            HostUtils.orZero(allnetWhiteStatus)
        } else {
            0
        }
    }

    override fun reportAllnetResult(
        url: String,
        ip: String,
        type: Int,
        success: Boolean,
        isRetry: Boolean,
        error: String
    ) {
        // Only ALLNET-resolved results are reported, and only while ALLNET is enabled.
        if (type == ResolveType.TYPE_HTTP_ALLNET.value()) {
            val reportResult = ReportResult()
            reportResult.setRetry(isRetry)
            reportResult.setSuccess(success)
            reportResult.setError(error)
            if (allnetDnsConfig.allnetHttpDnsEnable()) {
                val allnetConfig = allnetDnsConfig.extDnsConfig()
                ExtDns.getInstance()?.report(allnetConfig, url, ip, reportResult)
            }
        }
    }

    fun handleResponseHeaders(url: String, headerGet: (String) -> String?) {
        // Only the TAP-GSLB header is read; responses without it are ignored.
        val gslbHeader: String? = headerGet("TAP-GSLB")
        if (gslbHeader != null) {
            gslbHandler.handleGslbHeader(Uri.parse(url), gslbHeader)
        }
    }

    fun checkDomainUnit(
        host: String,
        dnUnitSet: String,
        ttl: Long,
        type: String
    ): Boolean {
        // Refreshes synchronously, without refreshSet, only when the unit check passes. Returns
        // true only if the fetch brought back a unit set and IPs.
        if (dnsUnionLogic?.isDnUnitMatch(host, dnUnitSet, ttl, type) == true) {
            return dnsUnionLogic?.refreshAddressByHost(host, false, true, false) == true
        }
        return false
    }

    fun buildRequestHeaders(url: String): Map<String, String> {
        val uri = Uri.parse(url)
        val host = uri.host
        // A URL without a host gets no headers at all.
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val headers = mutableMapOf<String, String>()
        val spConfig = deviceResource.spConfig()
        // Hosts forced to local DNS by this per-host preference get no TAP-SET header. Other hosts
        // get an empty one unless a non-default unit set is cached.
        val forceLocalDns: Boolean = spConfig.getBoolean("gslb_force_local_dns_$host",
            false)
        if (!forceLocalDns) {
            headers["TAP-SET"] = ""
            var domainSet: String? = dnsUnionLogic?.getDnUnitSet(host)
            if (domainSet != null) {
                if (domainSet != DomainUnitManager.defaultDnUnitSet()) {
                    headers["TAP-SET"] = domainSet
                }
            }
        }
        // GSLB headers are added after TAP-SET, so a key of the same name from gslbHandler
        // replaces it.
        headers.putAll(gslbHandler.buildHeaders(host))

        val deviceInfo = listOf(
            "1",
            deviceResource.deviceInfo().adg(), httpDnsConfig.appId(),
            deviceResource.deviceInfo().romVersion(), deviceResource.deviceInfo().model(), httpDnsConfig.appVersion(),
            httpDnsConfig.aug()
        )
        val deviceInfoStr = deviceInfo.joinToString("\u0001")
        val base64DeviceInfo = Base64.encode(deviceInfoStr.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        headers["Route-Data"] = String(base64DeviceInfo, Charsets.UTF_8)
        return headers
    }

    /** GSLB's direct-unit command: the host's unit set until expire; false while HTTPDNS is off. */
    fun setDirectDomainUnit(host: String, dnUnitSet: String, expire: Long, type: String): Boolean {
        // The unit set is written through a new DomainUnitManager built without a stats helper.
        return dnsUnionLogic != null && type == ResolveType.TYPE_HTTP.value().toString() &&
            DomainUnitManager(httpDnsConfig, deviceResource, dnsDao, null).setDnUnitSet(host, dnUnitSet, expire)
    }

    fun refreshDomainUnit(host: String): Boolean {
        // Sync refresh with refreshSet true; refreshHostSync below does the same with refreshSet
        // false.
        return dnsUnionLogic?.refreshAddressByHost(host, false, true, true) == true
    }

    fun reloadWhiteList() {
        whiteListManager.reload()
    }

    fun getServerHostManager(): ServerHostManager {
        return serverHostManager
    }

    fun isInWhiteList(host: String): Boolean {
        return whiteListManager.isInWhiteList(host)
    }

    fun isCacheEnabled(): Boolean {
        // Reports false until the white list has loaded, whatever its cache setting.
        return if (whiteListManager.isLoaded()) whiteListManager.isCacheEnabled() else false
    }

    fun refreshHostSync(host: String): Boolean {
        return dnsUnionLogic?.refreshAddressByHost(host, false, true, false) == true
    }
}

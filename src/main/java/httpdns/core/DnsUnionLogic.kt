/*
 * Resolves hosts to IP lists scoped to a domain unit set, using the memory and database caches
 * exposed by DomainUnitManager and DnsListManager and refilling them from the server.
 * lookupDnUnitAndIps is the entry point: it reads the host's unit set and calls lookupIpList to
 * filter and order cached IPs. Depending on the returned status it uses those IPs, refreshes
 * synchronously and looks again, or refreshes in the background. refreshAddress and
 * fetchAndCacheIps parse a line-based server body, rewrite both caches and the database, and
 * notify EvictNotifier. connectingHosts is shared by all callers so one fetch per host and carrier
 * runs at a time.
 */
package httpdns.core

import app.httpdns.core.HttpDnsEnvironment
import com.heytap.common.ResolveType
import com.heytap.common.util.HostUtils
import com.heytap.common.util.IpAddressParser
import com.heytap.common.util.RandomPicker
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerConstant.ServerUrls
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.ConcurrentSkipListSet
import okhttp3.httpdns.IpInfo

class DnsUnionLogic(
    private val dnsEnv: HttpDnsEnvironment,
    private val dnsConfig: DnsConfig,
    private val deviceResource: HttpDnsContext,
    private val databaseHelper: DnsDao,
    private val dnsServiceClient: ServerHostProvider,
    private val httpStatHelper: HttpStatHelper?
) {
    /**
     * Both managers are built here on the shared config, context and DAO; their caches are the
     * ones this class reads and rewrites.
     */
    private val domainUnitManager: DomainUnitManager =
        DomainUnitManager(dnsConfig, deviceResource, databaseHelper, httpStatHelper)
    private val dnsListManager: DnsListManager = DnsListManager(dnsConfig, deviceResource, databaseHelper)
    private val logger by lazy { deviceResource.logger() }
    /**
     * Keys come from dnsListManager.cacheKey(host, carrier). The set is concurrent so fetches on
     * the executor and on calling threads can test-and-add without further locking.
     */
    private val connectingHosts = ConcurrentSkipListSet<String>()

    /**
     * Fills info.inetAddress in place. IPv4 text is turned into bytes and tagged with the host
     * name, and an IPv6 literal is parsed by getByName without a DNS query. Any other string
     * leaves the field unchanged. Callers ignore the return value and rely on the mutation; a
     * parse failure is logged and gives null.
     */
    private fun resolveInetAddress(info: IpInfo): InetAddress? {
        try {
            when {
                IpAddressParser.isIpv4(info.ip) -> {
                    info.inetAddress = InetAddress.getByAddress(info.host, IpAddressParser.toBytes(info.ip))
                }
                IpAddressParser.isIpv6(info.ip) -> {
                    info.inetAddress = InetAddress.getByName(info.ip)
                }
            }
            return info.inetAddress
        } catch (e: UnknownHostException) {
            logger.error("DnsUnionLogic", "create inetAddress fail ${info.ip}")
        }
        return null
    }

    /**
     * 从本地缓存获取ipList
     */
    private fun lookupIpList(
        index: DnsIndex,
        dnUnitSet: String
    ): Pair<Int, List<IpInfo>> {
        // Returns a status with the list: 0 when a fresh IP is available, 2 when usable IPs exist
        // but all are expired, 1 when nothing usable is cached. An empty dnUnitSet switches off
        // the unit check in isIpUsable.
        val tempList = mutableListOf<IpInfo>()
        val carrier = deviceResource.deviceInfo().carrier()
        // With no cached entry, an empty AddressInfo for the current carrier is used, so the
        // method finds no IPs and ends with status 1.
        val addressInfo = getCachedAddressInfo(index.host())
            ?: AddressInfo(index.host(), ResolveType.TYPE_HTTP.value(), HostUtils.orEmpty(carrier))

        // 检查最近使用的IP
        val lateIp = addressInfo.latelyIp
        // A null request port defaults to 80 here and below. The last IP that connected
        // successfully is tried first; if usable and not expired, it is returned alone, skipping
        // random selection.
        if (lateIp != null && isIpUsable(lateIp, index.port() ?: 80, dnUnitSet, carrier)) {
            tempList.add(lateIp)
            if (!lateIp.isExpire() && tempList.isNotEmpty()) {
                tempList.forEach { resolveInetAddress(it) }
                logger.debug("DnsUnionLogic", "late Ip cache hit :$tempList")
                // 最近使用的IP缓存直接返回
                return Pair(0, tempList)
            }
        }

        // 为可用IP生成带请求端口的副本
        val individualIpInfoList = mutableListOf<IpInfo>()
        addressInfo.ipList
            .filter { isIpUsable(it, 0, dnUnitSet, carrier) }
            .forEach { ip ->
                val individualIp = IpInfo(
                    ip.host, ip.dnsType, ip.ttl, ip.carrier, ip.ip, index.port() ?: 80, ip.weight,
                    ip.dnUnitSet, ip.failCount, ip.failTime, ip.failMsg, ip.expire, ip.inetAddress
                )
                individualIpInfoList.add(individualIp)
                addressInfo.ipList
                    .filter {
                        individualIp.ip == it.ip
                            && (individualIp.port == it.port)
                            && it.carrier.equals(HostUtils.orEmpty(carrier), true)
                            && if (dnUnitSet.isNotEmpty() && !it.dnUnitSet.isNullOrBlank()) {
                            HostUtils.orEmpty(it.dnUnitSet).equals(dnUnitSet, true)
                        } else {
                            true
                        }
                    }
                    .forEach { individualIpInfoList.remove(individualIp) }
            }
        // New per-port copies go to both the database and the memory cache, so later lookups on
        // this port find them directly.
        if (individualIpInfoList.isNotEmpty()) {
            addressInfo.ipList.addAll(individualIpInfoList)
            databaseHelper.saveAddressInfo(addressInfo)
            dnsListManager.cacheManager().memoryCache()
                .put(dnsListManager.cacheKey(addressInfo.host, addressInfo.carrier), listOf(addressInfo))
        }

        // 更新ip偏好
        val ipInfoList = addressInfo.ipList
        // This filter uses the real request port, so port-0 originals drop out unless the request
        // port is itself 0.
        val filtered = ipInfoList.filter { isIpUsable(it, index.port() ?: 80, dnUnitSet, carrier) }
        val filteredNotExpire = filtered.filter { !it.isExpire() }
        // A random non-expired IP is preferred; when every usable IP is expired, a random expired
        // one is chosen instead.
        val preferredAddress: IpInfo? =
            if (filteredNotExpire.isNotEmpty()) {
                RandomPicker.pick(filteredNotExpire) ?: filteredNotExpire.first()
            } else if (filtered.isEmpty()) {
                null
            } else {
                RandomPicker.pick(filtered) ?: filteredNotExpire.first()
            }

        if (preferredAddress != null) {
            // The preferred IP leads and the other usable IPs follow in cache order, expired ones
            // included; an expired latelyIp added earlier stays ahead of all of them.
            tempList.add(preferredAddress)
            filtered.forEach {
                if (!preferredAddress.equals(it)) {
                    tempList.add(it)
                }
            }
        }
        var status = 0
        // Status 2 also covers a list holding only an expired latelyIp.
        if (tempList.isNotEmpty() && filteredNotExpire.isEmpty()) {
            status = 2
            logger.debug("DnsUnionLogic", "all match ip expire:$filtered")
        }

        if (tempList.isNotEmpty()) {
            tempList.forEach { resolveInetAddress(it) }
            logger.debug("DnsUnionLogic", "ip list cache hit :ip info $tempList")
            // 随机效果
            return Pair(status, tempList)
        }
        logger.debug("DnsUnionLogic", "ip list cache not hit")
        // 缓存未命中需要同步拉取IP
        return Pair(1, emptyList())
    }

    /**
     * 从缓存找IP
     */
    fun lookupDnUnitAndIps(index: DnsIndex): Pair<String?, List<IpInfo>?> {
        // The returned unit set is never null, and the IP list is never null either, only possibly
        // empty.
        var dnUnitSet: String? = getDnUnitSet(index.host())
        var ipInfos: List<IpInfo>? = null
        if (dnUnitSet != null) {
            logger.info(
                "DnsUnionLogic",
                "dns unit cache hit $this for ${index.host()}, start lookup from cache"
            )
            val result = lookupIpList(index, dnUnitSet)
            ipInfos = result.second
            when (result.first) {
                0 -> {
                    // 缓存命中,直接返回
                }

                1 -> {
                    // 缓存未命中,刷新后重新取
                    logger.debug("DnsUnionLogic", "ip list refresh now")
                    // Sync refresh with refreshSet true; the second lookup's list is returned even
                    // if it is still empty.
                    refreshAddressByHost(index.host(), false, true, true)
                    ipInfos = lookupIpList(index, dnUnitSet).second
                }

                2 -> {
                    // 缓存命中,但刷新一下ip
                    logger.debug("DnsUnionLogic", "ip list async refresh")
                    // The stale list is returned now. The fetch runs on the executor after a
                    // one-second sleep, because the second argument becomes refreshAddress's
                    // delayed flag.
                    refreshAddressByHost(index.host(), true, false, false)
                }
            }
        } else {
            // 缓存未命中,刷新后重新取
            refreshAddressByHost(index.host(), false, true,true)
            logger.info("DnsUnionLogic", "pull dns unit and ip list sync")
            // If the server gave no unit set, the lookup goes on with an empty one, which
            // lookupIpList treats as no unit constraint.
            dnUnitSet = getDnUnitSet(index.host()) ?: ""
            ipInfos = lookupIpList(index, dnUnitSet).second
        }
        return Pair(dnUnitSet, ipInfos)
    }

    /**
     * 从网络找IP
     */
    fun refreshAddress(addressInfo: AddressInfo, delayed: Boolean, sync: Boolean, refreshSet: Boolean): Boolean {
        // Counts as success only when a non-blank unit set came back with at least one IP. A null
        // result, including one skipped because a fetch for the same key is running, is a failure.
        val fetchTask = fetchIps@{
            val result = fetchAndCacheIps(addressInfo, delayed, refreshSet)
            return@fetchIps result != null && result.first != null && !result.second.isNullOrEmpty()
        }
        // Sync callers get that outcome; async calls hand the work to the shared executor and
        // always report false.
        if (sync) {
            return fetchTask()
        }
        deviceResource.executor().execute(Runnable { fetchTask() })
        return false
    }

    /**
     * 从网络更新IP
     */
    fun fetchAndCacheIps(
        addressInfo: AddressInfo,
        delayed: Boolean,
        refreshSet: Boolean
    ): Pair<String?, List<IpInfo>?>? {
        // The key is per host and carrier, matching the address memory cache key, so fetches for
        // one host on different carriers may overlap.
        val dnsListHostKey = dnsListManager.cacheKey(addressInfo.host, addressInfo.carrier)

        // 同一 host 的请求进行中时不再重复发起
        if (!connectingHosts.add(dnsListHostKey)) {
            return null
        }
        var result: Pair<String?, List<IpInfo>?>? = null
        try {
            val carrier = deviceResource.deviceInfo().carrier()
            if (delayed) {
                Thread.sleep(1000L)
            }

            val host = addressInfo.host

            val url = ServerUrls.dnUnitSetPath()

            val request = ServerHostRequest<Pair<DomainUnitEntity, List<IpInfo>>>(url, true).apply {
                // A response counts as success only if the parsed pair has an entity and a
                // non-empty IP list.
                setSuccessChecker { it != null && it.first != null && !it.second.isNullOrEmpty()}

                // Failures are reported for a null or unsuccessful response, but parsing still
                // goes on with whatever body is present.
                setParser {
                    if (it == null) {
                        reportDnsFail(url, addressInfo.host, "ServerHostResponse is null")
                    } else if (!it.isSuccess()) {
                        reportDnsFail(url, addressInfo.host, "ServerHostResponse is null,error is ${it.error()}")
                    }
                    val body = it?.body()
                    val dnsResult = body?.let {
                        // The first line is taken as the unit set and every later line as one IP
                        // entry; a body of only blank lines gives null.
                        val lines = body.lines()
                        val newLines = lines.filter { line ->
                            line.isNotBlank()
                        }

                        if (newLines.isEmpty()) {
                            logger.debug("DnsUnionLogic", "body is empty")
                            return@let null
                        }

                        // 构造域名单元
                        val domainUnitEntity = createEntity(addressInfo.host, lines[0])
                        if (domainUnitEntity.dnUnitSet.isNullOrBlank()) {
                            reportDnsFail(url, addressInfo.host, "ret success but unit blank, body is $body")
                        }

                        // 配置ip列表
                        var ipLines: MutableList<String> = mutableListOf()
                        // Blank IP lines are kept here and dropped later when parseIpInfoLine
                        // returns null for them.
                        lines.forEachIndexed { index, s ->
                            if (index > 0) {
                                ipLines.add(s)
                            }
                        }

                        val ipInfoList = ipLines.mapNotNull { line -> parseIpInfoLine(host,HostUtils.orEmpty(carrier), line,domainUnitEntity.dnUnitSet) }
                        val newList = ArrayList<IpInfo>(ipInfoList.size)
                        ipInfoList.forEach { ipInfo: IpInfo ->
                            if (!dnsConfig.isDnUnitSetEnabled()) {
                                ipInfo.dnUnitSet = DomainUnitManager.defaultDnUnitSet()
                            }
                            newList.add(ipInfo)
                        }
                        Pair(domainUnitEntity, newList)
                    }
                    if (dnsResult != null) {
                        return@setParser dnsResult
                    }
                    logger.warn("DnsUnionLogic", "response is empty")
                    null
                }
                // add params
                addParam("dn", HostUtils.orEmpty(host))
                addParam("region", dnsEnv.region())
                addParam("adg", this@DnsUnionLogic.deviceResource.deviceInfo().adg())
                // The host's cached unit set is sent, or the default one when none is cached;
                // refreshSet goes as the text true or false.
                val dnUnitSet = domainUnitManager.getDnUnitSet(HostUtils.orEmpty(host))
                val reqSet = if (dnUnitSet.isNullOrEmpty()
                ) {
                    DomainUnitManager.defaultDnUnitSet()
                } else {
                    domainUnitManager.getDnUnitSet(HostUtils.orEmpty(host)).toString()
                }
                addParam("set", reqSet)
                addParam("refreshSet", refreshSet.toString())
                val local = dnsConfig.aug()
                if (local.isNotEmpty()) {
                    addParam("aug", local)
                }
            }

            // A null response leaves result null, so both caches and the database stay untouched.
            val response =
                (dnsServiceClient.execute(request) as Pair<DomainUnitEntity?, List<IpInfo>?>?)
            response?.let {
                val entity = it.first
                if (entity != null) {
                    // The memory entry is always dropped first. A blank unit set removes the
                    // host's unit from memory and deletes it from the database; otherwise the new
                    // entity replaces it in both.
                    val originKey = domainUnitManager.cacheKey(addressInfo.host)
                    val domainUnitCache = domainUnitManager.cacheManager().memoryCache()
                    domainUnitCache.remove(originKey)
                    if (!entity.dnUnitSet.isNullOrBlank()) {
                        domainUnitCache.put(originKey, listOf(entity))
                    }
                    if (entity.dnUnitSet.isNullOrBlank()) {
                        databaseHelper.deleteDomainUnit(addressInfo.host, dnsConfig.aug())
                    } else {
                        databaseHelper.saveDomainUnit(entity)
                    }
                }
                val dnsUnit = entity?.dnUnitSet?.takeIf { it.isNotBlank() }
                if (!it.second.isNullOrEmpty()) {
                    // Cached IPs that failed recently and reappear in the new list are kept as
                    // their old objects, so their failure record survives the refresh. They take
                    // the new expire and weight and are appended after the fresh entries, so such
                    // an IP is listed twice.
                    val failedAddressInfos = mutableListOf<IpInfo>()
                    val dnsCache = dnsListManager.cacheManager().memoryCache()
                    val originalAddressList = dnsCache.get(dnsListHostKey)
                    val originalAddressInfo = originalAddressList.firstOrNull()
                    originalAddressInfo?.ipList?.forEach { originalIpInfo: IpInfo ->
                        if (originalIpInfo.isFailedRecently()) {
                            for (newIp in it.second!!) {
                                if (newIp.ip == originalIpInfo.ip) {
                                    failedAddressInfos.add(originalIpInfo)
                                }
                            }
                        }
                    }
                    addressInfo.ipList = it.second!!.toMutableList()
                    addressInfo.ipList.forEach { newIpInfo ->
                        failedAddressInfos.forEach { failedIpInfo ->
                            if (failedIpInfo.ip == newIpInfo.ip) {
                                failedIpInfo.expire = newIpInfo.expire
                                failedIpInfo.weight = newIpInfo.weight
                            }
                        }
                    }
                    addressInfo.ipList.addAll(failedAddressInfos)
                    // latelyIp is cleared so the next lookup cannot return an IP chosen before the
                    // refresh through the late-IP shortcut.
                    addressInfo.latelyIp = null
                    dnsCache.put(dnsListHostKey, listOf(addressInfo))
                    databaseHelper.saveAddressInfo(addressInfo)
                    logger.debug("DnsUnionLogic", "notify ${addressInfo.host} ip list change to client for evict the connection ")
                    // Only the IPs sent by the server, not the kept failed entries, are reported
                    // as the host's new set.
                    EvictNotifier.notifyIpChanged(addressInfo.host, mutableListOf<String>().apply {
                        val ips = it.second!!.map { it.ip }
                        addAll(ips)
                        })
                    // Pairs the non-blank unit set, or null, with the merged list; with no IPs,
                    // the server's pair is returned and the cached IP list is left as it was.
                    result = dnsUnit to addressInfo.ipList
                } else {
                    result = dnsUnit to it.second
                }
            }
        } finally {
            // Removed on every way out, so a failed or interrupted fetch does not block later ones.
            connectingHosts.remove(dnsListHostKey)
        }
        return result
    }

    fun getDnUnitSet(host: String): String? {
        return domainUnitManager.getDnUnitSet(host)
    }

    fun getDnsConfig(): DnsConfig {
        return dnsConfig
    }

    fun getCachedAddressInfo(host: String): AddressInfo? {
        return dnsListManager.getAddressInfo(host)
    }

    fun getDeviceResource(): HttpDnsContext {
        return deviceResource
    }

    /**
     * Rejects an IP for which isFailedRecently(1800000L) holds, a port that differs, or another
     * carrier (compared without case). Units are compared only when both sides have one: a request
     * for "a" accepts IPs with unit "A" or none, and rejects "b".
     */
    private fun isIpUsable(ipInfo: IpInfo, port: Int, dnUnitSet: String?, carrier: String?): Boolean {
        if (ipInfo.isFailedRecently(1800000L)) {
            return false
        }
        if (port != ipInfo.port) {
            return false
        }
        if (!ipInfo.carrier.equals(HostUtils.orEmpty(carrier), true)) {
            return false
        }
        if (!dnUnitSet.isNullOrEmpty() && !ipInfo.dnUnitSet.isNullOrBlank()) {
            return HostUtils.orEmpty(ipInfo.dnUnitSet).equals(dnUnitSet, true)
        }
        return true
    }

    private fun parseIpInfoLine(host:String, carrier: String, line: String, unit:String?): IpInfo? {
        if (line.isEmpty()) {
            logger.debug("DnsUnionLogic", "parseIpInfo empty line.")
            return null // 空行返回null
        }
        // Trimming with <= ' ' strips spaces and control characters from both ends.
        val trimmed = line.trim { it <= ' ' }
        val props = trimmed.split(",").let { parts ->
            // 移除尾部连续的空字符串
            val lastNonEmptyIndex = parts.indexOfLast { it.isNotEmpty() }
            if (lastNonEmptyIndex >= 0) parts.take(lastNonEmptyIndex + 1) else emptyList()
        }.toTypedArray()
        if (props.isEmpty()) {
            return null
        }
        if (props.size < 5) {
            return if (props[0].isEmpty()) {
                null
            } else {
                IpInfo(host, ResolveType.TYPE_HTTP.value(), 3600L, carrier, props[0])
            }
        }
        try {
            val ipInfo = IpInfo(host, ResolveType.TYPE_HTTP.value(), props[1].toLong(), carrier, props[0], weight = props[2].toInt(), dnUnitSet = unit)
            logger.debug("DnsUnionLogic", "parseIpInfo--line:$line, info:$ipInfo")
            return ipInfo
        } catch (e: Throwable) {
            logger.error("DnsUnionLogic", "parseIpInfo--Exception:", e)
        }
        return null
    }

    // 根据响应首行构造域名单元实体
    private fun createEntity(
        host: String,
        line: String
    ): DomainUnitEntity {
        logger.info("DnsUnionLogic", "requestDnUnitSetThread success. host:$host, dnUnitSet:$line")
        // The line is stored unchanged as the unit set, together with the host, the configured aug
        // and the device adg.
        return DomainUnitEntity(line, 0, host, dnsConfig.aug(), deviceResource.deviceInfo().adg())
    }

    private fun reportDnsFail(
        url: String,
        host: String,
        errorMsg: String
    ) {
        // 上报：url, host, region, adg, aug 和错误信息
        httpStatHelper?.reportDnsFail(
            url,
            host,
            dnsEnv.region(),
            deviceResource.deviceInfo().adg(),
            dnsConfig.aug(),
            errorMsg
        )
    }

    fun isDnUnitMatch(
        host: String,
        dnUnitSet: String,
        ttl: Long,
        type: String
    ): Boolean {
        return domainUnitManager.isDnUnitMatch(host, dnUnitSet, ttl, type)
    }

    /**
     * Starts from the cached AddressInfo, or an empty one for the current carrier, so the fetch
     * key matches the lookup cache. required is passed on as refreshAddress's delayed flag.
     */
    fun refreshAddressByHost(host: String, required: Boolean, sync: Boolean, refreshSet: Boolean): Boolean {
        val carrier = deviceResource.deviceInfo().carrier()
        val addressInfo = getCachedAddressInfo(host) ?: AddressInfo(
            host,
            ResolveType.TYPE_HTTP.value(),
            HostUtils.orEmpty(carrier)
        )
        return refreshAddress(addressInfo, required, sync, refreshSet)
    }
}

/*
 * Resolves the addresses of one fixed host through an HTTP DNS server and keeps them in an
 * in-memory map keyed by host plus carrier, which is filled from the database on the first lookup.
 * getDnsList counts its callers under a separate lock, then runs getDnsListImpl under the monitor
 * on this. getDnsListImpl serves unexpired cached addresses. Otherwise, unless only the cache is
 * wanted or the last server request was under a minute ago, it sends a signed request and parses
 * the JSON reply with parse. Server addresses replace the cached entry and are saved to the
 * database on the I/O executor.
 */
package ext.dns

import httpdns.core.ServerHostProvider
import com.heytap.httpdns.serverHost.ServerConstant
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.common.ResolveType
import net.client.common.api.IUrlParse
import com.heytap.common.util.Clock
import net.client.common.util.SignCodec
import net.client.common.util.StringUtils
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext
import app.httpdns.core.HttpDnsEnvironment
import java.nio.charset.Charset
import java.util.Collections
import okhttp3.httpdns.IpInfo
import org.json.JSONObject

/**
 * host is the only name this instance resolves; the url given to getDnsList supplies only the
 * scheme and port for the uri parameter.
 */
internal class ExtDnsLookup(
    private val host: String,
    private val env: HttpDnsEnvironment,
    private val deviceResource: HttpDnsContext,
    private val database: DnsDao
) {
    /**
     * This map is not thread-safe on its own. Lookups and clearCache reach it under the lock on
     * this.
     */
    private val mRamCache: MutableMap<String, List<IpInfo>> = mutableMapOf()

    /**
     * Resolved from deviceResource on first use, so building an instance does not touch the
     * context.
     */
    private val logger by lazy { deviceResource.logger() }

    private val ioExecutor by lazy { deviceResource.ioExecutor() }

    private val deviceInfo by lazy { deviceResource.deviceInfo() }

    /**
     * mRequestCount has its own lock, separate from the monitor on this, so isRequesting can read
     * it while a lookup holds that monitor for the whole of a server request.
     */
    private val mRequestCountLock = Any()
    private var mRequestCount = 0

    /**
     * Set before the database read, so a read that throws is not retried on later lookups.
     */
    private var mHasLoadFromDb = false

    /**
     * Starts at 0, so the first request is never held back by the one-minute gap.
     */
    private var mLastRequestTime = 0L

    /**
     * Used only through a safe call, so a missing service leaves a null argument for
     * StringUtils.nonNull.
     */
    private val urlParser by lazy {
        HeyCenter.getService(IUrlParse::class.java)
    }

    private val requestClient by lazy {
        ServerHostProvider(
            env,
            logger,
            null,
            ServerHost.create(env)
        )
    }

    /**
     * Turns the server body into an ExtDnsResult. ret stays -1 for a null or empty body and is
     * reset to -1 on any exception, so isSuccess holds only when ret is 200 and nothing after it
     * throws. Addresses added before a later field fails stay in the list, but the result still
     * counts as failed.
     */
    private fun parse(
        host: String,
        resData: String?
    ): ExtDnsResult {
        val parseResult = ExtDnsResult()

        if (resData.isNullOrEmpty()) {
            parseResult.setMsg("empty body")

            return parseResult
        }

        try {
            val jsonObject = JSONObject(resData)
            parseResult.setRet(jsonObject.getInt(KEY_RET))
            parseResult.setVersion(jsonObject.getInt(KEY_VERSION))

            if (jsonObject.has(KEY_ERRMSG)) {
                parseResult.setMsg(jsonObject.getString(KEY_ERRMSG))
            }

            if (jsonObject.has(KEY_RESULT)) {
                val resultObj = jsonObject.getJSONObject(KEY_RESULT)
                val ttl = resultObj.getInt(KEY_TTL)
                // A ttl of 0 or less is turned into an exception, so the catch below marks the
                // whole result failed.
                if (ttl <= 0) {
                    throw IllegalArgumentException("Error: ttl <= 0")
                }

                if (resultObj.has(KEY_IP)) {
                    val ipText = resultObj.getString(KEY_IP)
                    if (ipText.isNotEmpty()) {
                        // Example: "a,b," splits into three parts and dropLastWhile removes the
                        // trailing empty one, leaving two; an empty part in the middle, as in
                        // "a,,b", is kept and skipped by the check below.
                        val ipArr = ipText.split(",")
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        // With an empty host no addresses are kept, though ret may still be 200.
                        if (host.isNotEmpty()) {
                            for (ip in ipArr) {
                                // Each address gets the reply's ttl and the carrier read at parse
                                // time.
                                val ipInfo = IpInfo(
                                    host,
                                    ResolveType.TYPE_HTTP_ALLNET.value(),
                                    ttl.toLong(),
                                    deviceInfo.carrier(),
                                    ip
                                )
                                // Empty parts and entries whose isExpire is already true are not
                                // added.
                                if (ip.isNotEmpty() && !ipInfo.isExpire()) {
                                    parseResult.getList().add(ipInfo)
                                }
                            }
                        }
                    }
                }

                // white, black and ecFilter keep their false defaults when absent; a present value
                // that is not a boolean throws and fails the whole result.
                if (resultObj.has(KEY_WHITE)) {
                    parseResult.setWhite(resultObj.getBoolean(KEY_WHITE))
                }

                if (resultObj.has(KEY_BLACK)) {
                    parseResult.setBlack(resultObj.getBoolean(KEY_BLACK))
                }

                if (resultObj.has(KEY_EC_FILTER)) {
                    parseResult.setEcFilter(resultObj.getBoolean(KEY_EC_FILTER))
                }
            }
        } catch (tr: Throwable) {
            parseResult.setRet(-1)
            parseResult.setMsg(tr.message)

            logger.error(TAG, "parse ext dns data $parseResult")
        }

        return parseResult
    }

    /**
     * Must run under the monitor on this, as getDnsList ensures, because it reads and writes
     * mRamCache, mHasLoadFromDb and mLastRequestTime without locking. Returns null on a miss when
     * onlyCache is set, within a minute of the last request, or when the request yields null.
     * Otherwise it returns the filtered cached copy or a read-only view of the server's list,
     * which may be empty.
     */
    @Throws(Throwable::class)
    private fun getDnsListImpl(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        logger.debug(TAG, "getDnsListImpl. start lookup url:${url}, onlyCache:$onlyCache")

        var dnsList: List<IpInfo>? = null
        // Read once per lookup, so the cache key and the carrier logged stay the same throughout
        // the call.
        val carrier = deviceInfo.carrier()
        if (!mHasLoadFromDb) {
            mHasLoadFromDb = true

            // Every entry the query returns for this resolve type goes into the map, not just this
            // host's.
            database.queryIpInfoMap(ResolveType.TYPE_HTTP_ALLNET)
                .let {
                    mRamCache.putAll(it)

                    logger.debug(
                        TAG,
                        "getDnsListImpl. read from db to cache. host:${host},${it},carrier:${carrier}"
                    )
                }
        }

        // works on a copy of the cached list, without the addresses whose ttl has passed
        var cacheList = mRamCache[host + carrier]?.filterNot { it.isExpire() }?.toMutableList()
        // Cache keys are the host joined directly to the carrier string. An empty (or wholly
        // expired) cached list counts as a miss.
        if (cacheList != null && cacheList.isNotEmpty()) {
            logger.debug(TAG, "getDnsListImpl. got ram cache for host:${host}, carrier:${carrier}")

            dnsList = cacheList
        } else if (onlyCache) {
            logger.debug(
                TAG,
                "getDnsListImpl. return for only cache. host:${host}, carrier:carrier"
            )
        } else if (Clock.now() - mLastRequestTime < 60000L) {
            // at most one server request per minute
            logger.debug(
                TAG,
                "getDnsListImpl. return for req gap less than 60_000 ms. host:${host}, carrier:${carrier}"
            )
        } else {
            logger.debug(
                TAG,
                "getDnsListImpl. request from server. host:${host}, carrier:${carrier}"
            )

            // scheme://host, with the port only when it is not the scheme's default
            val serverList = StringUtils.nonNull(
                urlParser?.parse(url)?.let {
                    it.scheme() + "://" + host + (if (it.scheme() == "http" && it.port() == 80 || it.scheme() == "https" && it.port() == 443) "" else ":" + it.port())
                }
            ).let {
                // The nonNull result goes in as the uri parameter. The mapper turns the raw
                // response into a list, and the filter accepts only a non-null, non-empty list.
                requestClient.request(
                    ServerHostRequest<List<IpInfo>>(
                        ServerConstant.ServerUrls.url(), false
                    )
                        .setFilter {
                            it != null && it.isNotEmpty()
                        }
                        .setMapper { rawResponse ->
                            if (rawResponse == null || !rawResponse.isSuccess) {
                                // A missing or unsuccessful response maps to an empty list, not
                                // null.
                                return@setMapper emptyList()
                            }

                            val parseResult = parse(host, rawResponse.body)

                            if (parseResult.isSuccess()) {
                                parseResult.getList()
                            } else {
                                emptyList()
                            }
                        }
                        .apply {
                            // One timestamp is used in both the signed text and the ts parameter,
                            // so the two match.
                            val ts = Clock.now().toString()

                            // appSecret appears only inside the signed text and is never sent as a
                            // parameter of its own.
                            val plain =
                                "appId=$appId&appSecret=$appSecret&dn=$host&ts=$ts"
                            val array = plain.toByteArray(Charset.defaultCharset())

                            val sign = SignCodec.encode(array)

                            this.addParam("dn", host)
                            this.addParam("ts", ts)
                            this.addParam("appId", appId)
                            this.addParam("sign", sign)
                            this.addParam("uri", it)
                            this.addParam("f", "json")
                        }
                )
            }

            // Set once request returns, whatever it yields, so an empty or failed result also
            // holds back requests for the next minute. If request throws, it is not set and the
            // exception reaches the caller of getDnsList.
            mLastRequestTime = Clock.now()

            if (!serverList.isNullOrEmpty()) {
                logger.debug(
                    TAG,
                    "getDnsListImpl. store to ram. host:${host}, carrier:$carrier"
                )

                // A null cacheList here means the key had no entry at all.
                if (cacheList == null) {
                    cacheList = mutableListOf()
                }

                // cacheList is a copy of the cached list when a cache entry existed, so the
                // refilled list is stored in the map in place of the old one.
                cacheList.clear()
                cacheList.addAll(serverList)
                mRamCache[host + carrier] = cacheList

                logger.debug(
                    TAG,
                    "getDnsListImpl. store to db. host:${host}, carrier:carrier"
                )

                // The database write runs off the calling thread, after the map already holds the
                // new list.
                ioExecutor.execute {
                    database.save(serverList)
                }
            }

            serverList?.let {
                // An empty serverList still becomes an empty list here rather than null.
                dnsList = Collections.unmodifiableList(it)
            }
        }

        logger.debug(TAG, "getDnsListImpl. lookup over. url:${url}, onlyCache:$onlyCache")

        return dnsList
    }

    internal fun getDnsList(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        // Counted before waiting for the monitor, so callers blocked behind a running lookup also
        // count as requesting.
        synchronized(mRequestCountLock) {
            mRequestCount++
        }

        try {
            // Holding the monitor on this makes lookups run one at a time, so mRamCache,
            // mHasLoadFromDb and mLastRequestTime are only changed under this lock, which
            // clearCache takes too.
            synchronized(this) {
                return getDnsListImpl(url, onlyCache, appId, appSecret)
            }
        } finally {
            // The finally block runs even when the lookup throws, so the count cannot stay raised.
            synchronized(mRequestCountLock) {
                mRequestCount--
            }
        }
    }

    /**
     * True while any caller is inside getDnsList, including callers still waiting for the monitor
     * on this.
     */
    internal fun isRequesting(): Boolean {
        synchronized(mRequestCountLock) {
            return mRequestCount > 0
        }
    }

    /**
     * Takes the monitor on this, so it waits for a running lookup. mHasLoadFromDb stays true, so
     * the database is not read again afterwards.
     */
    @Synchronized
    fun clearCache() {
        mRamCache.clear()
    }

    /**
     * Mutable holder filled by parse. The public constructor starts with ret -1 and an empty list,
     * so a result counts as failed until a ret of 200 is set.
     */
    internal data class ExtDnsResult private constructor(
        private var ret: Int = -1,
        private var msg: String? = null,
        private var version: Int = 0,
        private val list: MutableList<IpInfo>,
        private var white: Boolean = false,
        private var black: Boolean = false,
        private var ecFilter: Boolean = false
    ) {
        constructor() : this(list = mutableListOf<IpInfo>())

        fun setRet(ret: Int) {
            this.ret = ret
        }

        fun setMsg(msg: String?) {
            this.msg = msg
        }

        fun setWhite(white: Boolean) {
            this.white = white
        }

        /**
         * Only 200 counts as success; any other ret, including the -1 default, is a failure.
         */
        fun isSuccess(): Boolean {
            return ret == 200
        }

        /**
         * Returns the list itself, not a copy, so parse adds addresses through it.
         */
        fun getList(): MutableList<IpInfo> {
            return list
        }

        fun setVersion(version: Int) {
            this.version = version
        }

        fun setBlack(black: Boolean) {
            this.black = black
        }

        fun setEcFilter(ecFilter: Boolean) {
            this.ecFilter = ecFilter
        }
    }

    companion object {
        private const val TAG = "AllnetDnsSub"

        private const val KEY_RET = "ret"
        private const val KEY_ERRMSG = "errmsg"
        private const val KEY_VERSION = "version"
        private const val KEY_RESULT = "result"
        private const val KEY_IP = "ip"
        private const val KEY_TTL = "ttl"
        private const val KEY_WHITE = "white"
        private const val KEY_BLACK = "black"
        private const val KEY_EC_FILTER = "ecFilter"
    }
}

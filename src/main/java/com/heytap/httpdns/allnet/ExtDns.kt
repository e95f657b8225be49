package com.heytap.httpdns.allnet

import android.content.Context
import app.httpdns.core.HttpDnsEnvironment
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup
import com.heytap.nearx.taphttp.core.HeyCenter
import ext.dns.ExtDnsLookup
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext
import httpdns.core.ReportResult
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import net.client.common.api.IUrlParse
import okhttp3.httpdns.IpInfo

/** ALLNET lookups for hosts outside the HTTPDNS white list: one ExtDnsLookup per host. */
class ExtDns private constructor(
    private val appId: String,
    private val appSecret: String,
    private val env: HttpDnsEnvironment,
    private val deviceResource: HttpDnsContext,
    private val database: DnsDao
) {
    /**
     * One lookup per host, built on first use and kept after that. Under a race getOrPut may build
     * a spare, but only one is stored.
     */
    private val lookups = ConcurrentHashMap<String, ExtDnsLookup>()

    /** The host's ALLNET addresses; without HTTPDNS only cached ones are given. */
    fun lookup(host: String, url: String, shouldUseHttpDns: Boolean): List<IpInfo>? =
        lookups.getOrPut(host) { ExtDnsLookup(host, env, deviceResource, database) }
            .getDnsList(url, !shouldUseHttpDns, appId, appSecret)

    /** 1 while ALLNET serves hosts outside the white list, which it does once initialized with an app id. */
    fun whiteStatus(): Int = if (appId.isEmpty()) 0 else 1

    /**
     * Logs a connection result. A failure drops the host's cached ALLNET addresses, so its lookups
     * fall back to the chain until the server is asked again (at most once a minute).
     */
    fun report(config: AllnetDnsConfig, url: String, ip: String, result: ReportResult) {
        deviceResource.logger().info(
            "ExtDns", "app ${config.appId()} $url $ip success:${result.isSuccess()} retry:${result.isRetry()} ${result.error()}"
        )
        if (!result.isSuccess()) {
            // A url with no parsable host is ignored. Only that host's cache is cleared, and only
            // if the host was looked up before.
            runCatching { URI(url).host }.getOrNull()?.let { lookups[it]?.clearCache() }
        }
    }

    companion object {
        /**
         * Volatile, so a thread calling getInstance sees an instance that initialize set on
         * another thread.
         */
        @Volatile
        private var instance: ExtDns? = null

        @JvmStatic
        fun getInstance(): ExtDns? = instance

        /** Starts ALLNET with its own preferences and database. */
        @JvmStatic
        fun initialize(context: Context, appId: String, appSecret: String, env: HttpDnsEnvironment, executor: ExecutorService) {
            // The default is registered only when none is present, so a parser the app registered
            // is kept.
            if (HeyCenter.getService(IUrlParse::class.java) == null) {
                HeyCenter.addService(IUrlParse::class.java, IUrlParse.Default)
            }
            val logger = Logger(Logger.LogLevel.LEVEL_INFO)
            // Preferences and database files named for ALLNET alone, so its state is kept apart.
            val prefs = context.getSharedPreferences("tap_allnet_dns", Context.MODE_PRIVATE)
            val resource = HttpDnsContext(context, logger, prefs, ComponentLookup.Device(context), executor)
            // Calling initialize again replaces the instance and drops its per-host lookups.
            instance = ExtDns(appId, appSecret, env, resource, DnsDao(context, logger, "tap_allnet_dns.db"))
        }
    }
}

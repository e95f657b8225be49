/*
 * Builds a HeyCenter from a HeyConfig and, in a second step, a CloudClient bound to that center.
 * createHeyCenter registers shared services through the HeyCenter type and per-instance components
 * on the new center. It can also replace trace interceptors on the caller's OkHttpClient.Builder
 * with a single one, and it queues HTTP DNS and general start-up tasks on an executor.
 * initCloudClient reads the IRequestHandler service that createHeyCenter registers, so
 * createHeyCenter must run first. It then builds a cloud client whose config handlers depend on
 * the IPv6 switcher and trace flags.
 */
package app.telvolin.init

import android.content.Context

import app.cloud.CloudClient
import app.cloud.CloudEnv
import app.cloud.device.DeviceProps
import httpdns.core.HttpDnsCore
import app.httpdns.core.HttpDnsEnvironment
import app.httpdns.core.HttpDnsFactory
import app.httpdns.core.isDebug
import com.heytap.common.Logger
import app.dns.listener.HttpDnsDispatcher
import app.service.HttpClientServiceImpl
import app.service.ConfigStoreImpl
import app.service.PrefsConfig
import app.service.IHttpClientService
import app.service.ICoreService
import com.heytap.common.api.ComponentLookup
import com.heytap.common.api.DnsService
import app.service.UnexpectedCallback
import app.service.UserAgentSetter
import app.trace.AppTrace
import com.heytap.common.util.HostUtils

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.CoreService
import com.heytap.nearx.tap.DefaultUserAgent
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException

object HeyCenterFactory {

    /**
     * Returns null for a null config. It throws IllegalArgumentException when the context is null.
     * It changes clientBuilder only when tracing is enabled.
     */
    @JvmStatic
    fun createHeyCenter(
        clientBuilder: OkHttpClient.Builder,
        heyConfig: HeyConfig?
    ): HeyCenter? {
        heyConfig ?: return null

        // Every later step uses heyConfig.context without another check, so this is the single
        // guard for a missing context.
        requireNotNull(heyConfig.context) { "ensure you have set correct application Context !!" }

        // Stays null unless tracing is enabled; HttpDnsCore then receives null.
        var appTrace: AppTrace? = null

        val logger: Logger = Logger(heyConfig.logLevel).also { logger ->
            heyConfig.logHook?.let { logger.setLogHook(it) }
        }

        val heyCenter: HeyCenter = HeyCenter(heyConfig.context, logger)
        logger.info("", "config is $heyConfig")
        TrackException.initExceptionProcess(heyConfig.context, HttpStatHelper.APP_CODE)

        // These go through the HeyCenter type rather than the heyCenter instance; initCloudClient
        // later fetches IRequestHandler back with HeyCenter.getService.
        HeyCenter.addService(ICoreService::class.java, CoreService())
        HeyCenter.addService(IRequestHandler::class.java, com.heytap.nearx.tap.HttpRequestHandler())
        HeyCenter.addService(
            IHttpClientService::class.java,
            HttpClientServiceImpl(heyConfig.context, logger)
        )

        heyCenter.regComponent(
            ComponentLookup::class.java,
            ConfigStoreImpl(
                heyConfig.context, logger,
                HostUtils.orEmpty(heyConfig.heyTapId)
            )
        )

        // appId keys both the PrefsConfig names and the DNS factory.
        val userId = heyConfig.appId
        val prefsConfig = PrefsConfig(
            heyConfig.context, logger, heyConfig.appId
        )
        // This one private preferences file is shared by HttpStatHelper and HttpDnsCore.
        val prefs = heyConfig.context.getSharedPreferences(
            prefsConfig.prefsName(),
            Context.MODE_PRIVATE
        )

        val factory = HttpDnsFactory.Builder
            .create(heyConfig.context, heyCenter.logger, prefsConfig.dbName(), userId)
        if (heyConfig.statConfig.enable) {
            heyCenter.regComponent(HttpStatHelper::class.java, HttpStatHelper(heyCenter, heyConfig.statConfig, prefs))
        }

        // A configured pool wins; otherwise HeyCenter.IOExcPool runs both init tasks.
        val executor = heyConfig.threadPool ?: HeyCenter.IOExcPool

        val dispatcher = HttpDnsDispatcher.factory.create()
        // The dispatcher is always created and handed to HeyInitTask, but init is only called when
        // the IPv6 switcher is on.
        if (heyConfig.iPv6Config.useIpv6Switcher) {
            dispatcher.init(heyCenter)
        }
        if (heyConfig.appTraceConfig.isTraceEnabled()) {
            val traceConfig = com.heytap.nearx.tap.a.TraceSettings.get(heyConfig.cloudProductId, logger)
            appTrace = AppTrace(traceConfig)

            // keep a single trace interceptor on the builder
            val interceptorIterator = clientBuilder.interceptors().iterator()
            // Removing through the iterator, rather than inside a for-each loop, avoids
            // ConcurrentModificationException while stripping old trace interceptors.
            while (interceptorIterator.hasNext())  {
                if(interceptorIterator.next() is com.heytap.nearx.okhttp.trace.TraceInterceptor) {
                    interceptorIterator.remove()
                }
            }
            clientBuilder.addInterceptor(com.heytap.nearx.okhttp.trace.TraceInterceptor(logger, appTrace))
        }
        // Either DNS config being enabled is enough. The component is registered at once while
        // HttpDnsInitTask runs on the executor, so DnsService users may reach it before that task
        // completes.
        if (heyConfig.httpDnsConfig.isEnabled() || heyConfig.extDnsConf.isEnabled()) {

            val env = HttpDnsEnvironment(heyConfig.apiEnv, heyConfig.httpDnsConfig.serverHost())
            val httpDns = HttpDnsCore(
                heyCenter, env, heyConfig.httpDnsConfig, heyConfig.extDnsConf, factory, prefs, appTrace, executor)

            executor.execute(HttpDnsInitTask(httpDns))
            heyCenter.regComponent(DnsService::class.java, httpDns)
        }
        // Queued after the DNS task on the same executor; whether they run in that order depends
        // on the executor supplied.
        executor.execute(HeyInitTask(heyConfig, heyCenter, dispatcher, logger))

        // Both null and "" fall back to DefaultUserAgent.get().
        val userAgent = if (heyConfig.defUserAgent.isNullOrEmpty()) {
            DefaultUserAgent.get()
        } else {
            heyConfig.defUserAgent
        }
        UserAgentSetter.setDefaultUserAgent(heyCenter, userAgent)

        heyConfig.unexpectedCallback?.let {
            heyCenter.regComponent(UnexpectedCallback::class.java, it)
        }
        return heyCenter
    }

    /**
     * Returns null and adds no header interceptors when cloudProductId is blank, for example "
     * ".
     */
    @JvmStatic
    fun initCloudClient(heyCenter: HeyCenter, heyConfig: HeyConfig): CloudClient? {
        val ipv6Config = heyConfig.iPv6Config
        val appTraceConfig = heyConfig.appTraceConfig
        val statConfig = heyConfig.statConfig
        val env = heyConfig.apiEnv
        val productId = heyConfig.cloudProductId
        val cloudArea = heyConfig.cloudArea
        val minLevel = heyConfig.logLevel
        val channelId = heyConfig.channelId
        val builderNum = heyConfig.builderNum
        val context = heyCenter.context
        val cloudClient = if (!productId.isBlank()) {
            val handler = HeyCenter.getService(IRequestHandler::class.java)
            val retryHandler = CloudRequestHandler(handler)
            val builder = CloudClient.Builder()
            builder.setArea(cloudArea)
            builder.setProductId(productId)

            // Any environment for which isDebug() holds maps to TEST; all others map to RELEASE.
            val cloudEnv = if (env.isDebug()) {
                CloudEnv.TEST
            } else {
                CloudEnv.RELEASE
            }
            builder.setEnv(cloudEnv)
            builder.setLogLevel(minLevel)
            builder.setDeviceProps(DeviceProps(channelId, builderNum))
            builder.setStatHandler(StatHandler(statConfig), statConfig.sampleRatio)
            builder.setCenterHandler(CenterHandler(heyCenter))
            builder.setRequestHandler(retryHandler)
            // Both flags on gives one combined handler for both config classes. One flag on gives
            // that flag's handler alone. With neither flag, no config handler is set.
            if (ipv6Config.useIpv6Switcher && appTraceConfig.isTraceEnabled()) {
                builder.setConfigHandler(
                    IpSwitchTraceHandler(ipv6Config, appTraceConfig),
                    com.heytap.ipswitcher.config.IpSwitchConfig::class.java, com.heytap.nearx.okhttp.trace.TraceConfig::class.java
                )
            } else if (ipv6Config.useIpv6Switcher) {
                builder.setConfigHandler(IpSwitchHandler(ipv6Config), com.heytap.ipswitcher.config.IpSwitchConfig::class.java)
            } else if (appTraceConfig.isTraceEnabled()) {
                builder.setConfigHandler(TraceHandler(appTraceConfig), com.heytap.nearx.okhttp.trace.TraceConfig::class.java)
            }
            builder.build(context)
        } else {
            null
        }
        // The header interceptor and handler are attached only when a client was built, since both
        // need it.
        if (cloudClient != null) {
            heyCenter.addResponseHeaderInterceptors(ResponseHeaderInterceptor(cloudClient,heyCenter, productId))
            heyCenter.addRequestHeaderHandle(RequestHeaderHandler(cloudClient))
        }
        return cloudClient
    }
}

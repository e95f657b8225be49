package com.heytap.nearx.okhttp.extension

import android.content.Context
import app.httpdns.core.ApiEnv
import app.service.UnexpectedCallback
import com.heytap.common.Logger
import com.heytap.httpdns.allnet.AllnetDnsConfig
import httpdns.core.DnsConfig
import java.util.concurrent.ExecutorService

/** The settings a centre is created from (HeyCenterFactory.createHeyCenter). */
data class HeyConfig @JvmOverloads constructor(
    val context: Context?,
    val appId: String = "",
    val heyTapId: String? = null,
    val logLevel: Logger.LogLevel = Logger.LogLevel.LEVEL_INFO,
    val logHook: Logger.ILogHook? = null,
    val apiEnv: ApiEnv = ApiEnv.RELEASE,
    val httpDnsConfig: DnsConfig = DnsConfig(),
    val extDnsConf: AllnetDnsConfig = AllnetDnsConfig(),
    val statConfig: StatConfig = StatConfig(),
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    /** The product whose configs the cloud client follows; blank for no cloud client. */
    val cloudProductId: String = "",
    val cloudArea: String = "",
    val channelId: String = "",
    val builderNum: String = "",
    val defUserAgent: String? = null,
    val threadPool: ExecutorService? = null,
    val unexpectedCallback: UnexpectedCallback? = null
)

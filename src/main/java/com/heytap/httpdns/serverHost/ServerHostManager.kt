/*
 * Lists the HTTPDNS server hosts, the environment's first and then the config's.
 */
package com.heytap.httpdns.serverHost

import app.httpdns.core.HttpDnsEnvironment
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.core.DnsConfig
import httpdns.core.DnsDao
import httpdns.core.HttpDnsContext

/** The HTTPDNS server hosts: the environment's, then the config's when they differ. */
class ServerHostManager(
    private val env: HttpDnsEnvironment,
    private val config: DnsConfig,
    private val context: HttpDnsContext,
    private val dao: DnsDao,
    private val httpStatHelper: HttpStatHelper?
) {
    /**
     * Empty hosts are dropped and a repeat is kept once: env "a" with config "a" gives ["a"], and
     * two empty hosts give [].
     */
    fun serverHosts(): List<String> = listOf(env.serverHost(), config.serverHost()).filter { it.isNotEmpty() }.distinct()
}

/*
 * Supplies a server client's base urls, from a host manager when one is given, else from the
 * environment alone.
 */
package com.heytap.httpdns.serverHost

import app.httpdns.core.HttpDnsEnvironment

/** The base urls a server client sends to. */
class ServerHost private constructor(private val env: HttpDnsEnvironment, private val manager: ServerHostManager?) {
    /**
     * A manager's list is used as is, even when empty; without a manager, an empty environment
     * host gives no urls.
     */
    fun urls(): List<String> = manager?.serverHosts() ?: listOf(env.serverHost()).filter { it.isNotEmpty() }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(env: HttpDnsEnvironment, manager: ServerHostManager? = null) = ServerHost(env, manager)
    }
}

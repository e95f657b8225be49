package com.heytap.ipswitcher.config

import org.json.JSONObject

/** The IPv6 switch config the cloud client delivers: the IP strategy of each host it names. */
class IpSwitchConfig(val strategies: Map<String, String>) {
    companion object {
        /** Reads a config body, a JSON object of host to strategy name. */
        @JvmStatic
        fun parse(body: String): IpSwitchConfig {
            // A malformed body throws JSONException, which is not caught here.
            val json = JSONObject(body)
            return IpSwitchConfig(json.keys().asSequence().associateWith { json.getString(it) })
        }
    }
}

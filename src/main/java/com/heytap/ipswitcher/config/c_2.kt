package com.heytap.ipswitcher.config

import org.json.JSONObject

/** The IPv6 switch config the cloud client delivers: the IP strategy of each host it names. */
class c_2(val strategies: Map<String, String>) {
    companion object {
        /** Reads a config body, a JSON object of host to strategy name. */
        @JvmStatic
        fun parse(body: String): c_2 {
            val json = JSONObject(body)
            return c_2(json.keys().asSequence().associateWith { json.getString(it) })
        }
    }
}

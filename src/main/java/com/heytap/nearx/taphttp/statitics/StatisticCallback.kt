package com.heytap.nearx.taphttp.statitics

/** The app's receiver of the SDK's statistics events. */
interface StatisticCallback {
    /**
     * Events from HttpStatHelper always carry appId 20214 and category "10000".
     */
    fun recordCustomEvent(appId: Int, category: String, eventId: String, values: Map<String, String>)
}

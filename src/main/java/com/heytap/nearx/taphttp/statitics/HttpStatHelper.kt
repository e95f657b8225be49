package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import com.heytap.nearx.okhttp.extension.StatConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.Random

/** The SDK's statistics reporter: hands sampled events to the app's [StatisticCallback]. */
class HttpStatHelper(
    private val heyCenter: HeyCenter,
    private val statConfig: StatConfig,
    private val prefs: SharedPreferences
) {
    /** Reports one event when statistics are on and the event falls in the sample. */
    fun report(eventId: String, values: Map<String, String>) {
        // nextInt(100) gives 0..99. With sampleRatio 20, about one event in five is reported; 0
        // reports none, and 100 reports every event.
        if (!statConfig.enable || random.nextInt(100) >= statConfig.sampleRatio) return
        heyCenter.getLogger().debug("HttpStatHelper", "event $eventId $values")
        // With no callback set, an event that passes the sample is only logged.
        statConfig.statisticCallback?.recordCustomEvent(APP_CODE, CATEGORY, eventId, values)
    }

    /** Reports an HTTPDNS lookup the server failed to answer. */
    fun reportDnsFail(url: String, host: String, region: String, adg: String, aug: String, errorMsg: String) {
        report("10003", mapOf("url" to url, "host" to host, "region" to region, "adg" to adg, "aug" to aug, "error" to errorMsg))
    }

    companion object {
        /** The SDK's own app code in statistics. */
        const val APP_CODE = 20214
        const val CATEGORY = "10000"
        private val random = Random()
    }
}

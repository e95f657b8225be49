package app.telvolin.init

import app.cloud.CloudClient
import com.heytap.nearx.okhttp.extension.StatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Hands the cloud client's events to the app's statistics callback when statistics are on. */
class StatHandler(private val statConfig: StatConfig) : CloudClient.StatHandler {
    override fun onStat(event: String, values: Map<String, String>) {
        // Read at each event, so switching statistics off applies to the next one. A null callback
        // drops the event.
        if (statConfig.enable) {
            statConfig.statisticCallback?.recordCustomEvent(HttpStatHelper.APP_CODE, "cloud_config", event, values)
        }
    }
}

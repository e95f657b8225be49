package app.service

import android.content.Context
import com.heytap.common.Logger

/** The names of the SDK's preferences and database, one set per app id. */
class PrefsConfig(context: Context, logger: Logger, appId: String) {
    /**
     * An empty app id gives the plain names, tap_httpdns.db; app id "7" gives tap_httpdns_7.db.
     */
    private val suffix = if (appId.isEmpty()) "" else "_$appId"

    fun prefsName() = "tap_http_prefs$suffix"

    fun dbName() = "tap_httpdns$suffix.db"
}

package com.heytap.nearx.taphttp.statitics

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** Keeps a record of the crashes that start in the SDK's code, then lets the app's handler run. */
object TrackException {
    private val installed = AtomicBoolean(false)
    const val PREFS = "tap_track_exception"

    @JvmStatic
    fun initExceptionProcess(context: Context, appCode: Int) {
        // Installs once per process. Later calls are ignored, even with another appCode.
        if (!installed.compareAndSet(false, true)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (e.stackTrace.any { it.className.startsWith("com.heytap.") }) {
                // commit rather than apply, so the record is written before the process may die.
                prefs.edit().putString("last_$appCode", e.toString()).commit()
            }
            // The handler that was installed before still runs after the record, so the app's
            // crash handling proceeds.
            previous?.uncaughtException(thread, e)
        }
    }
}

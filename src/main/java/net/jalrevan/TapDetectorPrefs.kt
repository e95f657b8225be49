/*
 * Builds a per-process SharedPreferences file name for the tap detector, so each app process gets
 * its own preference file.
 */
package net.jalrevan

import android.app.ActivityManager
import android.content.Context

/**
 * 点击检测器依赖的 sharePref 工具类
 */
object TapDetectorPrefs {
    /**
     * Finds this process's name by matching its pid against running processes; returns null if
     * there is no match or the lookup throws.
     */
    private fun getProcessName(context: Context): String? {
        try {
            val pid = android.os.Process.myPid()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in manager.runningAppProcesses ?: emptyList()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    fun getPrefName(context: Context, appIdSuffix: String): String {
        val processName = getProcessName(context)
        var process = ""
        // Only a name with ':' after the first character counts as a subprocess: "app:push:a"
        // gives "push_a", while the main process leaves the name ending in "_".
        if (processName != null && processName.indexOf(":") > 0) {
            process = processName.substring(processName.indexOf(":") + 1)
            process = process.replace(":".toRegex(), "_")
        }
        return "pref_tap_detector$appIdSuffix" + "_" + process
    }
}

package lib.core.cloud.config.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Null when the activity service or its process list is missing, or this pid is not in it.
 */
object ProcessUtil {
    /** The name of the process this code runs in, or null when the system does not list it. */
    fun processName(context: Context): String? =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }?.processName
}

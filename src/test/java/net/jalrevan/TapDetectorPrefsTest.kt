/*
 * Checks that getPrefName appends the running process's name suffix to the preference name.
 */
package net.jalrevan

import android.app.ActivityManager
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapDetectorPrefsTest {
    @Test
    fun getPrefNameAddsProcessSuffix() {
        val context = RuntimeEnvironment.getApplication()
        // This pid is registered as "app:push:remote"; its part after the first colon becomes
        // "_push_remote", giving "pref_tap_detector_id_push_remote".
        val info = ActivityManager.RunningAppProcessInfo("app:push:remote", Process.myPid(), null)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
        assertEquals("pref_tap_detector_id_push_remote", TapDetectorPrefs.getPrefName(context, "_id"))
    }
}

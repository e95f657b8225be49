package com.heytap.nearx.tap

import android.os.Build

/** The default user agent: the system's HTTP agent, else one made from the device's build. */
object DefaultUserAgent {
    /**
     * A null or empty system property falls back to the string built from Build fields.
     */
    @JvmStatic
    fun get(): String = System.getProperty("http.agent").takeUnless { it.isNullOrEmpty() }
        ?: "Dalvik (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"
}

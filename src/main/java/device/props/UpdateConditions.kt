package device.props

import android.os.Build

/**
 * The device and app values that config updates are matched against; brand, model, ROM, Android
 * and SDK versions default to this device's. create(type) gives the set for a check of that
 * platform type.
 */
data class UpdateConditions(
    val channel: String = "",
    val region: String = "",
    val appVersionCode: Int = 0,
    val customParams: Map<String, String> = emptyMap(),
    val osVersion: String = "",
    val osVersionCode: Int = 0,
    val brand: String = Build.BRAND,
    val model: String = Build.MODEL,
    val romVersion: String = Build.DISPLAY,
    val androidVersion: String = Build.VERSION.RELEASE,
    val sdkVersion: Int = Build.VERSION.SDK_INT,
    val platformType: Int = 0
) {
    /**
     * Only platformType changes; every other field, including the Build values taken when this
     * instance was made, carries over.
     */
    fun create(type: Int) = copy(platformType = type)
}

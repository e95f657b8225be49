package com.heytap.common.api

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

/** The device facts HTTPDNS sends with its lookups and headers; one is registered on HeyCenter. */
interface ComponentLookup {
    fun carrier(): String

    fun adg(): String

    fun romVersion(): String

    fun model(): String

    /** Reads the facts from the system: SIM operator, API level, build display id and model. */
    class Device(private val context: Context) : ComponentLookup {
        /**
         * Empty when there is no telephony service or no SIM operator.
         */
        override fun carrier(): String =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simOperator.orEmpty()

        /**
         * The API level as text, for example "33".
         */
        override fun adg(): String = Build.VERSION.SDK_INT.toString()

        /**
         * Build fields may be null; orEmpty sends "" in that case.
         */
        override fun romVersion(): String = Build.DISPLAY.orEmpty()

        override fun model(): String = Build.MODEL.orEmpty()
    }
}

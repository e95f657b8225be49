package com.heytap.nearx.okhttp.extension

import com.heytap.nearx.taphttp.statitics.StatisticCallback

/** Whether the SDK reports statistics, the share of events reported (0..100) and their receiver. */
class StatConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val sampleRatio: Int = 100,
    val statisticCallback: StatisticCallback? = null
)

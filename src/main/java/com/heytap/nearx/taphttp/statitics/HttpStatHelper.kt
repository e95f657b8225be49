package com.heytap.nearx.taphttp.statitics

/** The SDK's statistics reporter. */
class HttpStatHelper {
    companion object {
        /** The SDK's own app code in statistics. */
        const val APP_CODE = 20214
    }
}

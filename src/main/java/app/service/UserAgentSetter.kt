package app.service

import com.heytap.common.api.RequestHeaderHandle
import com.heytap.nearx.taphttp.core.HeyCenter

/** Gives each request of a centre its default User-Agent header. */
object UserAgentSetter {
    @JvmStatic
    fun setDefaultUserAgent(heyCenter: HeyCenter, userAgent: String) {
        // Each call adds one more handle, with the same header for every url.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandle {
            override fun handle(url: String) = mapOf("User-Agent" to userAgent)
        })
    }
}

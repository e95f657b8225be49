package okhttp3.httpdns

import java.net.InetAddress

/**
 * One looked-up address of a host: where it came from (dnsType), how long it lives, its weight
 * and unit set, and its failure record.
 */
class IpInfo @JvmOverloads constructor(
    var host: String,
    var dnsType: Int,
    var ttl: Long,
    var carrier: String,
    var ip: String,
    var port: Int = 0,
    var weight: Int = 0,
    var dnUnitSet: String? = null,
    var failCount: Int = 0,
    var failTime: Long = 0L,
    var failMsg: String? = null,
    var expire: Long = System.currentTimeMillis() + ttl * 1000L,
    inetAddress: InetAddress? = null
) {
    /** The address itself; for an IP literal it is made from the text without any lookup. */
    var inetAddress: InetAddress? = inetAddress
        get() = field ?: runCatching { InetAddress.getByName(ip) }.getOrNull()?.also { field = it }

    /**
     * expire defaults to creation time plus ttl seconds, e.g. ttl 60 gives now + 60000 ms.
     * Reaching that moment already counts as expired.
     */
    fun isExpire(): Boolean = System.currentTimeMillis() >= expire

    /**
     * A failure counts only within the window after failTime, 5 minutes by default.
     */
    @JvmOverloads
    fun isFailedRecently(window: Long = DEFAULT_FAIL_WINDOW): Boolean =
        failCount > 0 && System.currentTimeMillis() - failTime < window

    /** Clears the failure record; true when there was one to clear. */
    fun markSuccess(): Boolean {
        // False means nothing changed.
        if (failCount == 0 && failTime == 0L && failMsg == null) return false
        failCount = 0
        failTime = 0L
        failMsg = null
        return true
    }

    fun markFailed(count: Int, time: Long, msg: String?) {
        // Counts add up, while time and message are replaced by this failure's.
        failCount += count
        failTime = time
        failMsg = msg
    }

    override fun toString(): String =
        "IpInfo(host=$host, ip=$ip, port=$port, type=$dnsType, ttl=$ttl, carrier=$carrier, " +
            "weight=$weight, dnUnitSet=$dnUnitSet, failCount=$failCount, failTime=$failTime, failMsg=$failMsg)"

    companion object {
        const val DEFAULT_FAIL_WINDOW = 5 * 60 * 1000L
    }
}

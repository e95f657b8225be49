/*
 * Collects network diagnostics on Android: connection type codes, Wi-Fi and cell signal strength,
 * ping and a ping-based route trace, local IPv4, DNS servers, operator name and proxy settings.
 * Callers fetch the system managers through the getters and pass them into the query methods, so
 * one manager instance can serve several queries. Most queries swallow every Throwable and fall
 * back to a sentinel such as -1, "" or "null", so callers must check results rather than catch
 * errors. getNetworkName reuses getNetworkCode, and tracePing and ping share pingWithCount and
 * Pinger.run.
 */
package net.jalrevan

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import device.props.SystemPropertyReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.regex.Pattern

/**
 * 网络诊断所需要的一些工具函数
 */
@SuppressLint("MissingPermission")
object NetworkUtils {
    /**
     * Returns null when the service cannot be cast to the expected manager; the application
     * context is used so the manager does not hold an Activity.
     */
    fun getConnectivityManager(context: Context): ConnectivityManager? {
        return context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    fun getActiveNetwork(connectivityManager: ConnectivityManager?): NetworkInfo? {
        return connectivityManager?.activeNetworkInfo
    }

    fun getTelephonyManager(context: Context): TelephonyManager? {
        return context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    fun getWifiManager(context: Context): WifiManager? {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * ping 对应的域名并返回执行结果
     */
    fun ping(domain: String): PingResult {
        // Sends 2 echo requests with a 2 second deadline.
        return pingWithCount(domain, 2, 2)
    }

    /**
     * 返回网络类型编码
     * 网络类型编码中，个位代表网络类型信息，其余高位为原始网络类型值
     * 个位信息中，-1代表无网络，0代表未知，1代表WiFi，2代表2G网络，3代表3G网络，4代表4G网络，5代表5G网络
     */
    fun getNetworkCode(networkInfo: NetworkInfo?, telephonyManager: TelephonyManager?): Int {
        // The raw type is kept as a string so one when-expression can match WIFI, "no network" and
        // the TelephonyManager constants alike; if an exception is thrown, the value assigned so
        // far is kept.
        var networkCode = "0"
        try {
            if (networkInfo == null || !networkInfo.isAvailable || !networkInfo.isConnected) {
                networkCode = "-1"
            } else {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) { // wifi
                    // Wi-Fi is given the raw value "18", so a Wi-Fi result is 18 * 10 + 1 = 181.
                    networkCode = "18"
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE && telephonyManager != null) {
                    // Any mobile connection with a null TelephonyManager keeps "0" and ends as
                    // unknown.
                    networkCode = telephonyManager.networkType.toString()
                }
            }
        } catch (e: Throwable) {
        }

        val type = when (networkCode) {
            "0" -> 0    // 0 - 未判断对应的网络类型
            "-1" -> -1   // -1 - 表明当前无网络
            "18" -> 1   // 1 - WIFI
            TelephonyManager.NETWORK_TYPE_GPRS.toString(), TelephonyManager.NETWORK_TYPE_EDGE.toString(), TelephonyManager.NETWORK_TYPE_CDMA.toString(),
                TelephonyManager.NETWORK_TYPE_1xRTT.toString(), TelephonyManager.NETWORK_TYPE_IDEN.toString(),
                TelephonyManager.NETWORK_TYPE_GSM.toString() -> 2    // 2G网络
            TelephonyManager.NETWORK_TYPE_UMTS.toString(), TelephonyManager.NETWORK_TYPE_EVDO_0.toString(), TelephonyManager.NETWORK_TYPE_EVDO_A.toString(), TelephonyManager.NETWORK_TYPE_HSDPA.toString(),
                TelephonyManager.NETWORK_TYPE_HSUPA.toString(), TelephonyManager.NETWORK_TYPE_HSPA.toString(), TelephonyManager.NETWORK_TYPE_EVDO_B.toString(), TelephonyManager.NETWORK_TYPE_EHRPD.toString(),
                TelephonyManager.NETWORK_TYPE_HSPAP.toString(), TelephonyManager.NETWORK_TYPE_TD_SCDMA.toString() -> 3    // 3G网络
            TelephonyManager.NETWORK_TYPE_LTE.toString(), "19" -> 4    // 4G网络
            TelephonyManager.NETWORK_TYPE_NR.toString() -> 5    // 5G网络
            else -> 0    // 其他未知网络类型
        }

        // Example: no network gives -1 * 10 + -1 = -11, unknown gives 0, and an LTE connection
        // gives NETWORK_TYPE_LTE * 10 + 4; the category is recovered with % 10, which is -1 for
        // -11 in Kotlin.
        return networkCode.toInt() * 10 + type
    }

    /**
     * 得到当前网络中wifi信号强度
     * @return -1为无效值，应此在使用的时候进行有效性判断
     */
    fun getWifiRssi(wifiManager: WifiManager?): Int {
        // Stays -1 when the manager is null, Wi-Fi is disabled or connectionInfo is null.
        var rssi = -1
        if (wifiManager != null && wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                rssi = wifiInfo.rssi
            }
        }
        return rssi
    }

    /**
     * 根据dbm得到信号强度指示
     *
     * @param dbm
     * @return level {0, 1, 2, 3, 4}
     */
    fun dbmToLevel(dbm: Int): Int {
        // -1 is passed through so the invalid result of getWifiRssi stays invalid; this is outside
        // the documented 0..4 range.
        if (dbm == -1) return -1
        // Values between -100 and -55 are scaled linearly onto 0..4 and truncated: -80 gives 20 *
        // 4 / 45 = 1.78, so level 1; -56 gives 44 * 4 / 45 = 3.91, so level 3.
        return if (dbm <= -100) {
            0
        } else if (dbm >= -55) {
            4
        } else {
            ((dbm - -100) * 4f / (-55f - -100f)).toInt()
        }
    }

    /**
     * 得到移动信号强度
     */
    fun getCellSignal(tm: TelephonyManager?): String {
        // All three values start at -1, so with no TelephonyManager, no cell list or an exception
        // the result is "-1#-1#-1".
        var cellDbm = -1
        var signal = -1
        var signalAsu = -1
        try {
            tm?.let {
                val cells = tm.allCellInfo
                if (cells != null) {
                    // Each matched cell overwrites the previous values, so the result comes from
                    // the first registered cell, or, when none is registered, from the last cell
                    // whose type is matched below.
                    for (cell in cells) {
                        when (cell) {
                            is CellInfoGsm -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                            is CellInfoCdma -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                            is CellInfoLte -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                            is CellInfoWcdma -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                            is CellInfoTdscdma -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                            is CellInfoNr -> {
                                val strength = cell.cellSignalStrength
                                cellDbm = strength.dbm
                                signal = strength.level
                                signalAsu = strength.asuLevel
                            }
                        }
                        // The break runs after the values are taken, so the registered cell's own
                        // values are the ones returned.
                        if (cell.isRegistered) break
                    }
                }
            }
        } catch (e: Throwable) {
        }
        val sb = StringBuilder()
        sb.append(cellDbm)
            .append("#")
            .append(signal)
            .append("#")
            .append(signalAsu)
        // Format is dBm#level#asu, for example "-85#3#28".
        return sb.toString()
    }

    /**
     * 获取使用的活动网络是否处于漫游状态
     */
    fun isRoaming(activeNetInfo: NetworkInfo?): Boolean {
        return activeNetInfo?.isRoaming ?: false
    }

    /**
     * ping 对应的域名并返回执行结果
     */
    private fun pingWithCount(domain: String, pingCount: Int, deadline: Int): PingResult {
        // -c sets the number of echo requests and -w the overall deadline in seconds.
        val command = String.format("/system/bin/ping -c %d -w %d %s", pingCount, deadline, domain)
        return Pinger.run(command)
    }

    /**
     * ping 结果是否失败
     */
    private fun isPingFailed(result: PingResult): Boolean {
        // A blank errorMsg with any exit code other than -1 counts as success.
        return result.exitCode == -1 || !result.errorMsg.isBlank()
    }

    /**
     * 追踪到指定地址的 ping 结果，尝试的每一级跳转节点中间用 空格 分隔，
     * 每一级跳转的ip和时间中间用 : 分开，请求超时的用 *** 表示，
     * 如果请求出错，则输出 traceroute 的错误信息
     * 例："1:10.125.29.12:1.966ms 5:10.125.80.176:12.345ms"
     */
    fun tracePing(domain: String): String {
        // Matches the sender of a normal echo reply, whose text uses lowercase "from", as opposed
        // to the capitalised "From" lines checked below.
        val pattern = Pattern.compile("(?<=from ).*(?=: icmp_seq=1 ttl=)")
        val patternTime = Pattern.compile("(?<=time=).*?ms")
        val traceSb = StringBuilder()
        // ttl is incremented inside the format call, so after each command ttl - 1 is the hop
        // number that was probed; at most 29 hops (TTL 1 to 29) are tried.
        var ttl = 1
        var stop = false
        try {
            while (!stop && ttl < 30) {
                val command = String.format("/system/bin/ping -c 1 -w 1 -t %d %s", ttl++, domain)
                val result = Pinger.run(command)
                if (!isPingFailed(result)) {
                    val msg = result.successMsg
                    // 如果 ping 结果中出现 "From" 和 "icmp_seq=1" 就对 ip 地址进行精确匹配
                    if (msg.contains("From") && msg.contains("icmp_seq=1")) {
                        // 获取下一跳节点地址的 ping 结果时，可以减少 ping 请求的次数
                        var from = msg.substring(msg.indexOf("From"))
                        from = from.substring(0, from.indexOf("icmp_seq=1"))

                        val ip: String?
                        if (from.contains("(") && from.contains(")")) {
                            ip = from.substring(from.indexOf("(") + 1, from.indexOf(")"))
                        } else {
                            // from starts with "From", so +5 skips "From "; a line with no ':'
                            // throws, and the outer catch ends the trace with what was gathered so
                            // far.
                            ip = from.substring(from.indexOf("From") + 5, from.indexOf(":"))
                        }

                        // The expiry reply gives no round-trip time, so the hop address is pinged
                        // once more to measure it.
                        val hopResult = pingWithCount(ip, 1, 1)
                        if (!isPingFailed(hopResult)) {
                            val hopMsg = hopResult.successMsg
                            val matcherTime = patternTime.matcher(hopMsg)
                            if (matcherTime.find()) {
                                val timeStr = matcherTime.group()
                                traceSb.append("${ttl - 1}:$ip:$timeStr ")
                            } else {
                                traceSb.append("${ttl - 1}:$ip:*** ")
                            }
                        } else {
                            // A failed hop ping ends the whole trace with its error text appended
                            // after the hops found so far.
                            traceSb.append(hopResult.errorMsg)
                            break
                        }
                    } else {
                        val matcher = pattern.matcher(msg)
                        if (matcher.find()) {
                            val ip = matcher.group()
                            val matcherTime = patternTime.matcher(msg)
                            if (matcherTime.find()) {
                                val timeStr = matcherTime.group()
                                traceSb.append("${ttl - 1}:$ip:$timeStr ")
                            }
                            // A normal reply means the destination itself answered, so this hop is
                            // the last.
                            stop = true
                        } else {
                            // An empty reply ends the trace; any other unmatched output is
                            // recorded as an unknown hop and probing continues.
                            if (msg.isEmpty()) {
                                stop = true
                            } else {
                                traceSb.append("${ttl - 1}:***:*** ")
                            }
                        }
                    }
                } else {
                    traceSb.append(result.errorMsg)
                    break
                }
            }
        } catch (e: Throwable) {
        }

        return traceSb.toString()
    }

    /**
     * 返回本机IPv4地址
     */
    fun getLocalIpAddress(): String {
        // Returns the first non-loopback, non-link-local IPv4 address in interface enumeration
        // order, or "" if none is found or enumeration throws.
        var ip = ""
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    val intf = interfaces.nextElement()
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address && !inetAddress.isLinkLocalAddress) {
                            return inetAddress.hostAddress ?: ip
                        }
                    }
                }
            }
        } catch (e: Throwable) {
        }

        return ip
    }

    /**
     * 返回DNS地址列表
     */
    fun getDnsServers(connectivityManager: ConnectivityManager?): String {
        val dnsServers = ArrayList<String>()
        // Before API 21, with no manager or no active network, the list stays empty and the system
        // properties are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null) {
                // connectivityManager was obtained earlier
                val networks = connectivityManager.allNetworks
                for (network in networks) {
                    val networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(network)
                    // Every network of the same type as the active one contributes its DNS
                    // servers, so duplicates across networks are kept.
                    if (networkInfo != null && networkInfo.type == activeNetwork.type) {
                        val linkProperties: LinkProperties? = connectivityManager.getLinkProperties(network)
                        if (linkProperties != null) {
                            val dns: List<InetAddress>? = linkProperties.dnsServers
                            if (dns != null) {
                                for (addr in dns) {
                                    dnsServers.add(addr.hostAddress)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (dnsServers.isEmpty()) return getSystemDnsServers()

        return dnsServers.joinToString("#")
    }

    /**
     * 返回当前网络运营商名称<br/>
     */
    fun getNetworkName(networkInfo: NetworkInfo?, telephonyManager: TelephonyManager?): String {
        return try {
            // The last digit of the network code selects the label, e.g. -11 % 10 = -1 gives
            // "unavailable" and 181 % 10 = 1 gives "wifi".
            val netType = getNetworkCode(networkInfo, telephonyManager) % 10
            when {
                netType < 0 -> "unavailable"
                netType == 0 -> "unknown"
                netType == 1 -> "wifi"
                else -> telephonyManager?.simOperatorName ?: "mobile"
            }
        } catch (e: Throwable) {
            return ""
        }
    }

    /**
     * 返回当前设置的网络代理地址
     */
    fun getProxyAddress(): String? {
        var proxyAddress: String?
        var proxyPort: String?

        var proxyStr = ""

        try {
            proxyAddress = System.getProperty("http.proxyHost")
            proxyPort = System.getProperty("http.proxyPort")
            // A missing property is rendered by the string template as "null", so with no proxy
            // the result is "null#null".
            proxyStr = "${proxyAddress}#${proxyPort}"
        } catch (e: Throwable) {
        }
        return proxyStr
    }

    /**
     * 返回上报的DNS服务器地址
     */
    private fun getSystemDnsServers(): String {
        var dns1: String?
        var dns2: String?
        var dns3: String?
        var dns4: String?
        var dnsStr = ""

        try {
            // "null" is passed as the second argument for each of the four properties; the joined
            // result has the form dns1#dns2#dns3#dns4, e.g. "null#null#null#null" when the reader
            // returns those arguments.
            dns1 = SystemPropertyReader.getProperty("net.dns1", "null")
            dns2 = SystemPropertyReader.getProperty("net.dns2", "null")
            dns3 = SystemPropertyReader.getProperty("net.dns3", "null")
            dns4 = SystemPropertyReader.getProperty("net.dns4", "null")
            dnsStr = "${dns1}#${dns2}#${dns3}#${dns4}"
        } catch (e: Throwable) {
        }
        return dnsStr
    }
}

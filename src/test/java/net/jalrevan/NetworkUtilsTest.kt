/*
 * Checks NetworkUtils against Robolectric shadows of the connectivity, telephony and Wi-Fi
 * managers: each test sets state on a shadow, then reads it back through NetworkUtils. connect()
 * sets the active network that the code and name helpers read, and returns it so a test can change
 * it later.
 */
package net.jalrevan

import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.InetAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cm = NetworkUtils.getConnectivityManager(context)!!
    private val tm = NetworkUtils.getTelephonyManager(context)!!

    /**
     * Builds a connected NetworkInfo of the given type and makes it the active one.
     */
    private fun connect(type: Int): NetworkInfo =
        ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED)
            .also { shadowOf(cm).setActiveNetworkInfo(it) }

    private fun code(t: TelephonyManager? = tm) = NetworkUtils.getNetworkCode(NetworkUtils.getActiveNetwork(cm), t)
    private fun name(t: TelephonyManager? = tm) = NetworkUtils.getNetworkName(NetworkUtils.getActiveNetwork(cm), t)

    @Test
    fun networkCodeAndName() {
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(-11, code())
        assertEquals("unavailable", name())
        connect(TYPE_WIFI)
        assertEquals(181, code())
        assertEquals("wifi", name())
        connect(TYPE_MOBILE)
        shadowOf(tm).setSimOperatorName("Carrier")
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals(134, code())
        assertEquals("Carrier", name())
        // Passing no TelephonyManager gives 0 and "unknown" even on mobile, where the name
        // otherwise comes from the SIM operator.
        assertEquals(0, code(null))
        assertEquals("unknown", name(null))
    }

    @Test
    fun wifiRssiAndDbmLevels() {
        val wifi = NetworkUtils.getWifiManager(context)!!
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-78) })
        assertEquals(-78, NetworkUtils.getWifiRssi(wifi))
        // With Wi-Fi off, getWifiRssi returns -1 even though the connection info still holds -78.
        wifi.isWifiEnabled = false
        assertEquals(-1, NetworkUtils.getWifiRssi(wifi))
        // -1, the value getWifiRssi gives with Wi-Fi off, maps back to -1. The level steps from 3
        // to 4 between -56 and -55 dBm, and -100 gives 0.
        assertEquals(-1, NetworkUtils.dbmToLevel(-1))
        assertEquals(0, NetworkUtils.dbmToLevel(-100))
        assertEquals(3, NetworkUtils.dbmToLevel(-56))
        assertEquals(4, NetworkUtils.dbmToLevel(-55))
    }

    @Test
    fun cellSignalAndRoaming() {
        val strength = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssi(-70).build()
        val neighbour = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-115).setRssi(-95).build()
        // the serving (registered) cell is reported, not the neighbour listed after it
        shadowOf(tm).setAllCellInfo(listOf(strength to true, neighbour to false).map { (s, reg) ->
            CellInfoLteBuilder.newBuilder().setCellSignalStrength(s).setRegistered(reg).build() })
        // The result is the serving cell's dBm, level and ASU joined by '#'.
        assertEquals("${strength.dbm}#${strength.level}#${strength.asuLevel}", NetworkUtils.getCellSignal(tm))
        val info = connect(TYPE_MOBILE)
        assertFalse(NetworkUtils.isRoaming(info))
        info.setRoaming(true)
        assertTrue(NetworkUtils.isRoaming(info))
    }

    @Test
    fun localAddressDnsServersAndProxy() {
        val ip = NetworkUtils.getLocalIpAddress()
        // The machine may have no suitable address, so either an empty string or a non-loopback
        // IPv4 address passes.
        assertTrue(ip.isEmpty() || InetAddress.getByName(ip).let { it is Inet4Address && !it.isLoopbackAddress })
        val network = ShadowNetwork.newInstance(42)
        val dns = InetAddress.getLoopbackAddress()
        // Network 42 gets link properties with a single DNS server, and getDnsServers returns its
        // host address.
        shadowOf(cm).addNetwork(network, connect(TYPE_WIFI))
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { addDnsServer(dns) })
        assertEquals(dns.hostAddress, NetworkUtils.getDnsServers(cm))

        // The proxy is read from these system properties joined by '#'. They are cleared
        // afterwards so later tests in the JVM see no proxy.
        System.setProperty("http.proxyHost", "proxy.test")
        System.setProperty("http.proxyPort", "3128")
        assertEquals("proxy.test#3128", NetworkUtils.getProxyAddress())
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    @Test
    fun pingErrorWithoutPingProgram() {
        // The ping program cannot be run here, so ping reports exit code -1 with a message, and
        // tracePing returns that same message.
        val result = NetworkUtils.ping("localhost")
        assertEquals(-1, result.exitCode)
        assertTrue(result.errorMsg.isNotBlank())
        assertEquals(result.errorMsg, NetworkUtils.tracePing("localhost"))
    }
}

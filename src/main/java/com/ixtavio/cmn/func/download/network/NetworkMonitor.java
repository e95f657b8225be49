package com.ixtavio.cmn.func.download.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's active network from the running application's ConnectivityManager:
 * -1 none, 0 mobile, 1 Wi-Fi, 2 other.
 */
public final class NetworkMonitor {

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public int getNetworkType() {
        NetworkInfo info = null;
        try {
            // The application comes from ActivityThread by reflection. A null application throws
            // NullPointerException on the next line, and the catch turns it into no network.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            // no application or no connectivity service: reported as no network
        }
        // A network that exists but is not connected counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // Any connected type other than mobile or Wi-Fi, such as Ethernet, reports 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}

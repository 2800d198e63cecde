/*
 * Asks the system connectivity service, through the application context kept by LSApplication, for
 * the active network, and reports true only when there is one and it is connected.
 */
package com.fenrebex.trackkit.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrebex.trackkit.LSApplication;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

    public static boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) LSApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service means no network is known.
        if (connectivity == null)
            return false;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

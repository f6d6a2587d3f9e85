/*
 * Reports whether the device has a connected network by reading the active network from the system
 * connectivity service through the application context. A missing context, manager or network
 * yields false.
 */
package com.cydevia.lagukangenband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    /** True while the device has a connected network. */
    static boolean isAvailable() {
        Context context = AndromoApplication.getContext();
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}

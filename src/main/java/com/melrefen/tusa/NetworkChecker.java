package com.melrefen.tusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. The app's start hands it its Context. */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(final Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) return false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

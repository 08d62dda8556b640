/*
 * Reports whether the active network is connected or available. It reaches the application context
 * through reflection, so callers need no Context, and any reflective failure makes both answers
 * false.
 */
package com.daldaro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the ConnectivityManager of the running application.
 */
final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetwork() {
        try {
            // ActivityThread.currentApplication is reached by name because it is not part of the
            // public API. A missing class or method throws ReflectiveOperationException, which
            // ends in null.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

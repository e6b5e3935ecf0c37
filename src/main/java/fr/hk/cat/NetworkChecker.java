package fr.hk.cat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network may be used now, from the device's active connection.
 */
public final class NetworkChecker {

    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /**
     * Keep the application context; {@link #isAllowed()} answers false until this is called.
     */
    public static void init(Context context) {
        // A null context is ignored and the one kept before stays.
        if (context!=null) {
            // Holding the application context keeps no activity alive.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isAllowed() {
        Context context = appContext;
        if (context==null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm!=null ? cm.getActiveNetworkInfo() : null;
        // With no network the info is null. A network that is still connecting answers false.
        return info!=null && info.isConnected();
    }
}

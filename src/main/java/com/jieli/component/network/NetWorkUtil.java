/*
 * Reports whether the active network is connected. It uses the context held by WifiHelper and can
 * deliver the answer through a main-thread handler.
 */
package com.jieli.component.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Network state, read with the application context that WifiHelper.getInstance was given.
 */
public class NetWorkUtil {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static boolean checkNetworkIsAvailable() {
        Context context = WifiHelper.getContext();
        // Stays false until WifiHelper.getInstance has been given a context.
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The result is delivered on the main thread.
     */
    public static void checkNetworkIsAvailable(final NetStateCheckCallcack callback) {
        // The check runs on the caller's thread; only the delivery of the result is posted.
        final boolean available = checkNetworkIsAvailable();
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback simply drops the result.
                if (callback != null) callback.onBack(available);
            }
        });
    }

    public interface NetStateCheckCallcack {
        void onBack(boolean available);
    }
}

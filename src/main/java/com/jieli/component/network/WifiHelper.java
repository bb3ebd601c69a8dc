/*
 * Holds the application context for NetWorkUtil. Its receiver turns each system connectivity
 * broadcast into the app's own ACTION_CHANGE_NETWORK_MODE broadcast, which pages can listen for.
 */
package com.jieli.component.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches connectivity changes and passes each one on to the pages as the broadcast
 * ACTION_CHANGE_NETWORK_MODE.
 */
public class WifiHelper {
    /**
     * The app-level action that pages listen for instead of the system connectivity action.
     */
    private static final String ACTION_CHANGE_NETWORK_MODE = "com.jieli.aimate.change_network_mode";

    private static WifiHelper instance;
    private Context mContext;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Anything other than the connectivity action is ignored.
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) return;
            // The broadcast carries no extras, so listeners have to query the network state
            // themselves.
            context.sendBroadcast(new Intent(ACTION_CHANGE_NETWORK_MODE));
        }
    };

    /**
     * The context given last is the one kept (its application context).
     */
    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper();
        }
        if (context != null) {
            // The application context is kept, so no activity is held; a null context leaves the
            // earlier one in place.
            instance.mContext = context.getApplicationContext();
        }
        return instance;
    }

    static synchronized Context getContext() {
        // Null until getInstance has run with a non-null context.
        return instance == null ? null : instance.mContext;
    }

    public void registerBroadCastReceiver(Context context) {
        // Each call registers the same receiver with the given context.
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}

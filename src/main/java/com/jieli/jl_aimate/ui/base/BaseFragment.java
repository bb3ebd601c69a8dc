/*
 * Base of the app's pages. It gives each page the application, the screen intent's "bundle_data"
 * through getBundle, and a network hook. From onCreate to onDestroy it listens for the
 * "com.jieli.aimate.change_network_mode" broadcast. On each broadcast it calls
 * onNetworkAvailableChange with the current network state, which subclasses override.
 */
package com.jieli.jl_aimate.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.jieli.component.network.NetWorkUtil;
import com.jieli.jl_aimate.MainApplication;

/**
 * Base of the app's pages: the application, the intent's "bundle_data" and network changes.
 */
public class BaseFragment extends Fragment {

    protected String tag = getClass().getSimpleName();
    /**
     * The same value as tag, under a second name.
     */
    protected String TAG = tag;
    protected MainApplication mApplication = MainApplication.getApplication();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the receiver for the fragment's
        // whole life, including while it is hidden.
        getContext().registerReceiver(mNetworkReceiver, new IntentFilter("com.jieli.aimate.change_network_mode"));
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    public Bundle getBundle() {
        // Returns null when the fragment is not attached or the activity has no intent.
        if (getActivity() == null || getActivity().getIntent() == null) return null;
        return getActivity().getIntent().getBundleExtra("bundle_data");
    }

    protected void onNetworkAvailableChange(boolean isAvailable, int type) {
    }

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's content is not read: the network state is checked fresh each time,
            // and the type passed is always 0.
            onNetworkAvailableChange(NetWorkUtil.checkNetworkIsAvailable(), 0);
        }
    };
}

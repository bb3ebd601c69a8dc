package com.jieli.jl_aimate.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.jl_aimate.MainApplication;

/**
 * Base of the app's screens: the application, its Bluetooth stack and page switching.
 */
public class BaseActivity extends Jl_BaseActivity {

    protected String tag = getClass().getSimpleName();
    protected MainApplication mApplication;
    protected JL_BluetoothRcsp mJL_BluetoothRcsp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = MainApplication.getApplication();
        mJL_BluetoothRcsp = mApplication.getJl_bluetoothRcsp();
    }

    /**
     * Shows fragment in the container, adding it under tag the first time.
     */
    protected void changeFragment(int containerId, Fragment fragment, String tag) {
        changeFragment(containerId, null, fragment, tag);
    }

    /**
     * Hides from (the page shown until now) and shows to, adding it under tag the first time.
     */
    protected void changeFragment(int containerId, Fragment from, Fragment to, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (from != null && from != to) {
            transaction.hide(from);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            transaction.add(containerId, to, tag);
        }
        // Pages also switch on Bluetooth events, which can arrive while this screen is stopped.
        transaction.commitAllowingStateLoss();
    }

    protected void onNetworkAvailableChange(boolean isNetAvailable, int type) {
        Logcat.i(tag, "onNetworkAvailableChange : " + isNetAvailable + ", type : " + type);
    }
}

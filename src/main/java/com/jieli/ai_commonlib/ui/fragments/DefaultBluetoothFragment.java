/*
 * Keeps an ArrayAdapter of devices: the connected one first, then each newly discovered address
 * once. Taps are handed to the application, which connects and disconnects. The application's
 * BtConnectStatusCallback drives the status text and the cancel button. The Rcsp callback adds
 * discoveries and, on a connection event with status 2, connects the device held in mNextDevice.
 * Callbacks are registered in onActivityCreated and removed in onDestroyView, which also stops the
 * scan.
 */
package com.jieli.ai_commonlib.ui.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/**
 * The connect page: the devices the scan finds. A tap connects to a device (the connected one:
 * disconnects it and forgets it, so it is not reconnected; another one while one is connected: that
 * one is connected once the connected one has gone); the connection's progress is shown above the
 * list, with a cancel button while connecting.
 */
public class DefaultBluetoothFragment extends Fragment {

    private BluetoothApplication mApplication;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private ArrayAdapter<BluetoothDevice> mAdapter;
    private TextView tvStatus;
    private Button btnCancel;
    /** Tapped while another device was connected: connected once that one's drop is reported. */
    private BluetoothDevice mNextDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_bluetooth, container, false);
        tvStatus = view.findViewById(R.id.bt_status);
        btnCancel = view.findViewById(R.id.bt_cancel);
        ListView listView = view.findViewById(R.id.bt_device_list);
        // Rows show name and address on two lines, and the connected device's row is wrapped in
        // the bt_item_connected text.
        mAdapter = new ArrayAdapter<BluetoothDevice>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                // nameOf falls back to the address, so a nameless device shows its address twice.
                String name = nameOf(device) + "\n" + device.getAddress();
                textView.setText(isConnected(device) ? getString(R.string.bt_item_connected, name) : name);
                return textView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApplication.cancelConnecting();
            }
        });
        view.findViewById(R.id.bt_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host application must be a BluetoothApplication, or this cast throws.
        mApplication = (BluetoothApplication) getActivity().getApplication();
        mJl_bluetoothRcsp = mApplication.getJl_bluetoothRcsp();
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        mApplication.registerBtConnectStatusCallbacks(mBtConnectStatusCallback);
        startScan();
    }

    @Override
    public void onDestroyView() {
        // Stops the scan and unregisters, so discoveries no longer reach this adapter once its
        // view is gone.
        mJl_bluetoothRcsp.stopScan();
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        mApplication.unregisterBtConnectStatusCallbacks(mBtConnectStatusCallback);
        super.onDestroyView();
    }

    /**
     * Lists the connected device, then whatever the scan finds. With Bluetooth off it is only
     * switched on; the application starts the scan when the adapter reports on.
     */
    private void startScan() {
        // Clears earlier results, so a rescan starts from the connected device alone.
        mAdapter.clear();
        if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
            mAdapter.add(mJl_bluetoothRcsp.getConnectedDevice());
        }
        if (!mJl_bluetoothRcsp.isEnabled()) {
            mJl_bluetoothRcsp.enable();
        } else {
            mJl_bluetoothRcsp.startScan();
        }
    }

    private boolean isConnected(BluetoothDevice device) {
        BluetoothDevice connected = mJl_bluetoothRcsp.getConnectedDevice();
        // Matched by address rather than by object, so another BluetoothDevice instance for the
        // same address still counts.
        return connected != null && connected.getAddress().equals(device.getAddress());
    }

    private static String nameOf(BluetoothDevice device) {
        return TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
    }

    private void showStatus(int resId, BluetoothDevice device, boolean connecting) {
        tvStatus.setText(getString(resId, nameOf(device)));
        // Cancel is visible only while a connection is in progress.
        btnCancel.setVisibility(connecting ? View.VISIBLE : View.GONE);
        // Redraws the rows so the connected marker follows the new state.
        mAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice device = mAdapter.getItem(position);
            if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
                // Tapping the connected device leaves nothing queued, so it is only disconnected;
                // a tap on any other device queues it for after the drop.
                mNextDevice = isConnected(device) ? null : device;
                // The cache is cleared before the disconnect is requested.
                mApplication.cleanCacheDevice();
                mApplication.disconnectBluetooth();
                tvStatus.setText(R.string.bt_tap_to_connect);
            } else {
                // Scanning is stopped before a connection is started.
                mJl_bluetoothRcsp.stopScan();
                mApplication.connectToBleDevice(device);
            }
        }
    };

    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDiscovery(BluetoothDevice device, byte[] bytes) {
            super.onDiscovery(device, bytes);
            // A linear check by address keeps each device once; the connected device added in
            // startScan counts as already listed.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i).getAddress().equals(device.getAddress())) return;
            }
            mAdapter.add(device);
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Redraws on every connection event so the connected marker stays current.
            mAdapter.notifyDataSetChanged();
            if (status == 2 && mNextDevice != null) {
                BluetoothDevice next = mNextDevice;
                // Cleared before connecting, so a later status 2 event does not connect it again.
                mNextDevice = null;
                mJl_bluetoothRcsp.stopScan();
                mApplication.connectToBleDevice(next);
            }
        }
    };

    private BtConnectStatusCallback mBtConnectStatusCallback = new BtConnectStatusCallback() {
        @Override
        public void onStarted(BluetoothDevice device) {
            // Each status shows the device's name in the matching string; only onStarted shows the
            // cancel button.
            showStatus(R.string.bt_connecting, device, true);
        }

        @Override
        public void onSuccessed(BluetoothDevice device) {
            showStatus(R.string.bt_connected, device, false);
        }

        @Override
        public void onFailed(BluetoothDevice device) {
            showStatus(R.string.bt_connect_failed, device, false);
        }

        @Override
        public void onCancel(BluetoothDevice device) {
            showStatus(R.string.bt_connect_cancelled, device, false);
        }
    };
}

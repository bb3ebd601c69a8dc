/*
 * Reports the stages of one Bluetooth connection attempt, each with the device involved.
 */
package com.jieli.ai_commonlib.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接状态回调
 */
public interface BtConnectStatusCallback {
    void onStarted(BluetoothDevice device);

    void onSuccessed(BluetoothDevice device);

    void onFailed(BluetoothDevice device);

    void onCancel(BluetoothDevice device);
}

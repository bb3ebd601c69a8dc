/*
 * Drives a device connection from request to the start of authentication: LE and dual-mode devices
 * connect over BLE, classic ones over a serial (SPP) link. connectToDevice records the target in
 * mCurrentDevice and either starts a BLE connect or begins pairing. The bond, serial, BLE
 * connection, service discovery and notification callbacks then move the sequence forward one step
 * at a time, and each ignores events for any device other than mCurrentDevice. The BLE path checks
 * the service layout and enables notifications one characteristic at a time before calling
 * startCertifying, while the classic path calls it once the serial link is up. A failed step
 * clears the tracked devices or disconnects.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

/**
 * 设备连接部分
 */
class JL_BluetoothRcspConnection extends JL_BluetoothRcspBase {
    /**
     * Set in this class only when the serial link reports status 0; while it is non-null,
     * connectToDevice refuses new targets with 107.
     */
    BluetoothDevice mConnectedDevice;
    /**
     * The device being connected or connected. Every callback below drops events that do not match
     * it, and it is cleared when a step fails.
     */
    BluetoothDevice mCurrentDevice;
    /**
     * When true, service discovery also requires the speex notification characteristic, and the
     * notification chain enables it before authentication.
     */
    boolean mSpeexModeEnabled = true;
    /**
     * Set by connectToDevice; together with mCurrentDevice it decides isConnecting and
     * getConnectingDevice, and onBondStatus ignores bonds while it is false.
     */
    boolean isConnecting = false;

//------------------------------------------对外接口---------------------------------------------------------------//
////-----------------------------------------------------------------------------------------------------/////////

    /**
     * Constructor
     *
     * @param context Context
     */
    public JL_BluetoothRcspConnection(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }


    /**
     * Disconnect BLE device or spp device
     *
     * @param device BluetoothDevice
     * @return result code of the disconnection
     */
    public int disconnectFromDevice(@NonNull BluetoothDevice device) {
        synchronized (this) {
            // Only the tracked target can be disconnected; any other device returns 113 without
            // touching a link.
            if (!deviceEquals(mCurrentDevice, device)) {
                return 113;
            }

            // Dual-mode devices take the BLE route here and in connectToDevice, so connect and
            // disconnect stay on the same transport.
            switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_LE:
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    return disconnectBLEDevice(device);
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                default:
                    return disconnectSPPDevice(device);
            }
        }
    }

    public boolean isConnecting() {
        return mCurrentDevice != null && isConnecting;
    }

    public BluetoothDevice getConnectingDevice() {
        if (isConnecting) {
            return mCurrentDevice;
        }
        return null;
    }

    public boolean isConnectingDevice(BluetoothDevice device) {
        if (device == null || mCurrentDevice == null) return false;
        // Compares by address, so a different BluetoothDevice object for the same hardware still
        // matches.
        return isConnecting() && device.getAddress().equals(mCurrentDevice.getAddress());
    }

    public int connectToDevice(@NonNull BluetoothDevice device) {
        // Locking the same object as disconnectFromDevice makes the check-then-set of
        // mCurrentDevice atomic against it.
        synchronized (this) {
            if (mCurrentDevice != null) {
                // A request for the device already tracked returns 112 and changes nothing; a
                // different tracked device is disconnected first.
                if (mCurrentDevice.getAddress().equals(device.getAddress())) {
                    return 112;
                }
                disconnectFromDevice(mCurrentDevice);
            }

            if (mConnectedDevice != null) {
                return 107;
            }

            isConnecting = true;
            mCurrentDevice = device;
            int ret;

            switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_LE:
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    ret = connectBLEDevice(device);
                    break;
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                default:
                    // Classic devices must bond first. An already bonded device goes straight to
                    // onBondStatus, which opens the SPP link, so ret 0 only means that step
                    // started.
                    if (!isPaired(device)) {
                        ret = pair(device);
                    } else {
                        onBondStatus(device, BluetoothDevice.BOND_BONDED);
                        ret = 0;
                    }
                    break;
            }

            // 107 is not treated as a failure, so the current device stays set. The caller gets ret.
            if ((ret != 0) && (107 != ret)) {
                mCurrentDevice = null;
            }

            return ret;
        }
    }

    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
        super.onBondStatus(device, status);

        // Only a finished bond for the tracked device, made while connecting, goes on to the
        // serial connect.
        if (BluetoothDevice.BOND_BONDED != status) {
            return;
        }

        if (!isConnecting) {
            return;
        }

        if (!deviceEquals(device, mCurrentDevice)) {
            return;
        }

        final int ret = connectSPPDevice(device);

        // A failed SPP start clears the target and reports status 1 through onDeviceConnection.
        if (ret != 0 && 107 != ret) {
            mCurrentDevice = null;
            onDeviceConnection(device, 1);
        }
    }

    @Override
    public void onSerialCommConnection(BluetoothDevice device, int status) {
        super.onSerialCommConnection(device, status);

        if (mCurrentDevice == null) {
            return;
        }

        if (!deviceEquals(mCurrentDevice, device)) {
            return;
        }

        // 3: 连接中
        if (3 == status) {
            return;
        }

        // On status 0 onDeviceConnection is not called here, because success is left to the
        // authentication step; failures are reported at once with the raw status.
        if (status == 0) {
            mConnectedDevice = device;
        } else {
            /*连接失败*/
            mConnectedDevice = null;
            mCurrentDevice = null;
        }

        /*连接的状态的 处理*/
        if (status == 0) {
            // In this class startCertifying returns 109, so this path disconnects unless a
            // subclass overrides it.
            final int ret = startCertifying(device);
            if (ret != 0) {
                /*开启验证失败，断开连接*/
                disconnectSPPDevice(device);
            }
        } else {
            onDeviceConnection(device, status);
        }
    }

    @Override
    public void onBleConnection(final BluetoothDevice device, int status) {
        super.onBleConnection(device, status);
        if (mCurrentDevice == null) {
            return;
        }

        if (!deviceEquals(mCurrentDevice, device)) {
            return;
        }

        // 3: 连接中
        if (3 == status) {
            return;
        }

        if (status != 0) {
            /*连接失败*/
            mConnectedDevice = null;
            mCurrentDevice = null;
            onDeviceConnection(device, status);
            return;
        }

        // Service discovery is posted to mHandler rather than run inside the connection callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                discoverBLEDeviceServices(device);
            }
        });
    }

    @Override
    public void onBleServiceDiscovery(final BluetoothDevice device, int status, List<BluetoothGattService> services) {
        super.onBleServiceDiscovery(device, status, services);
        if (mCurrentDevice == null) {
            return;
        }

        if (!deviceEquals(mCurrentDevice, device)) {
            return;
        }
        boolean serviceFound = false;

        // A service qualifies only if its UUID matches and it has the write, notification, auth
        // write and auth notification characteristics, plus speex notification when
        // mSpeexModeEnabled is true. One matching service is enough.
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(UUID_SERVICE)
                    && service.getCharacteristic(UUID_WRITE) != null
                    && service.getCharacteristic(UUID_NOTIFICATION) != null
                    && service.getCharacteristic(UUID_WRITE_AUTH) != null
                    && service.getCharacteristic(UUID_NOTIFICATION_AUTH) != null
                    && (!mSpeexModeEnabled || (service.getCharacteristic(UUID_NOTIFICATION_SPEEX) != null))) {
                serviceFound = true;
            }
        }

        if (!serviceFound) {
            disconnectBLEDevice(device);
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Resets the retry budget that onBleNotificationStatus uses for this connection's
                // notification chain.
                mBleNotificationCount = 0;
                final int ret = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION);
                log("rcsp  notify", " enable notify---" + ret);
                if (ret != 0) {
                    disconnectBLEDevice(device);
                }
            }
        });
    }

    /**
     * Counts notification-enable retries and is shared by every characteristic in the chain.
     */
    private int mBleNotificationCount;

    @Override
    public void onBleNotificationStatus(final BluetoothDevice device, final UUID serviceUUID,
                                        final UUID characteristicUUID, boolean enable) {
        super.onBleNotificationStatus(device, serviceUUID, characteristicUUID, enable);
        if (mCurrentDevice == null || !device.getAddress().equals(mCurrentDevice.getAddress())) {
            return;
        }
        /*错误处理*/
        if (!enable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The post-increment lets counts 0 through 4 retry, so five re-enables are
                    // tried in total, each on the characteristic that failed. The next failure, at
                    // count 5, disconnects.
                    if (mBleNotificationCount++ < 5) {
                        final int ret = enableBLEDeviceNotification(device, UUID_SERVICE, characteristicUUID);
                        if (ret != 0) {
                            disconnectBLEDevice(device);
                        }
                    } else {
                        disconnectBLEDevice(device);
                    }
                }
            });
            return;
        }

        // Notifications are enabled in the order NOTIFICATION, NOTIFICATION_AUTH,
        // NOTIFICATION_SPEEX, each step started by the success of the one before. With speex off,
        // the AUTH success fails the second test and falls to the last branch, so authentication
        // starts after two steps.
        if (UUID_NOTIFICATION.equals(characteristicUUID)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int ret = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION_AUTH);
                    if (ret != 0) {
                        disconnectBLEDevice(device);
                    }
                }
            });
        } else if (UUID_NOTIFICATION_AUTH.equals(characteristicUUID) && mSpeexModeEnabled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int ret = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION_SPEEX);
                    if (ret != 0) {
                        disconnectBLEDevice(device);
                    }
                }
            });
        } else if (!mSpeexModeEnabled || UUID_NOTIFICATION_SPEEX.equals(characteristicUUID)) {
            // Unlike the earlier steps, this runs directly in the callback rather than through
            // mHandler.
            final int ret = startCertifying(device);
            if (ret != 0) {
                disconnectBLEDevice(device);
            }
        }
    }

    /**
     * start authentication
     *
     * @param device BluetoothDevice
     * @return result code
     */
    int startCertifying(BluetoothDevice device) {
        // This implementation returns a fixed 109; callers treat any nonzero result as a failure
        // and disconnect.
        return 109;
    }
//------------------------------------------连接部分结束---------------------------------------------------------------//
}

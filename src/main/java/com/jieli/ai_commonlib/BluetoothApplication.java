/*
 * Runs as the app's Application and keeps the one JL_BluetoothRcsp instance, pairing each device's
 * BLE link with its classic-audio counterpart and reconnecting to the last device saved in
 * preferences. init() must run before any other method that touches the Rcsp instance, because
 * that instance is only created there. A typical run: a scan finds the cached BLE address,
 * connectToBleDevice arms a retry counter, a success status saves the address and sends a chain of
 * device commands, and the device's 0xA5 command makes the app pair and connect HFP or A2DP. A
 * classic link coming up while BLE is down starts the BLE connect again. The retry counter, the
 * cancel and UUID-request flags, allowReconnect and the cached address are shared by the callback
 * and the public methods; listeners hear results through statusCallbacks and
 * connectedFailedListener.
 */
package com.jieli.ai_commonlib;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.ai_commonlib.utils.JL_AlramManager;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.utils.PreferencesHelper;
import com.jieli.jlAI.util.Debug;

import java.util.ArrayList;
import java.util.List;

/*
 * SPP 蓝牙3.0
 * BLE 蓝牙4.0
 * */

public class BluetoothApplication extends Application {

    private String tag = this.getClass().getSimpleName();
    public static String key_device = "default_device";

    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private boolean tfOnline;
    private boolean isRequestUuid = false;
    /**
     * Retry budget for the current BLE attempt: connectToBleDevice sets it to 3, failures count it
     * down, and 0 means no attempt is in progress, so a drop at 0 is handled as a disconnect of a
     * live link.
     */
    private int connectTimes = 0;
    /**
     * Set only by the public cancelConnecting() while a connect is in progress; the next drop
     * status then reports a cancel instead of retrying or reconnecting.
     */
    private boolean cancelConnect = false;
    public boolean allowReconnect = true;//允许重连

    public interface OnConnectedFailedListener {
        void onFailed();
    }

    private OnConnectedFailedListener connectedFailedListener;

    /**
     * 注册蓝牙连接状态回调
     */
    public void registerBtConnectStatusCallbacks(BtConnectStatusCallback statusCallback) {
        // A listener that is already registered is not added again, so each callback is notified
        // once per event.
        if (!statusCallbacks.contains(statusCallback)) {
            statusCallbacks.add(statusCallback);
        }
    }

    /**
     * 取消注册蓝牙连接状态回调
     */
    public void unregisterBtConnectStatusCallbacks(BtConnectStatusCallback statusCallback) {
        if (statusCallbacks.contains(statusCallback)) {
            statusCallbacks.remove(statusCallback);
        }
    }

    /**
     * Listeners are notified in registration order from connectToBleDevice (started),
     * connectionSuccessed, connectionFailed and cancelConnecting.
     */
    private List<BtConnectStatusCallback> statusCallbacks = new ArrayList<>();


    public boolean isTfOnline() {
        return tfOnline;
    }

    protected void setTfOnline(boolean tfOnline) {
        this.tfOnline = tfOnline;
    }

    public JL_BluetoothRcsp getJl_bluetoothRcsp() {
        return mJl_bluetoothRcsp;
    }

    public void setAllowReconnect(boolean allowReconnect) {
        this.allowReconnect = allowReconnect;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reconnection is re-enabled on every process start; the Bluetooth stack itself is only
        // created later by init().
        allowReconnect = true;
        ContextUtil.setContext(this);
    }

    public void init() {
        // Order matters: the instance must exist and have this class's callback registered before
        // the alarm manager is given it and the media service is bound.
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(this);
        mJl_bluetoothRcsp.setLogStatus(0);
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_AlramManager.getInstance().init(mJl_bluetoothRcsp);
        JL_MediaPlayerServiceManager.getInstance().bindService();
    }

    public boolean isDeviceConnected() {
        // Reports a connection only when init() has run and the Rcsp layer reports a connected
        // device.
        return (getJl_bluetoothRcsp() != null && mJl_bluetoothRcsp.getConnectedDevice() != null);
    }

    public void scanDevice() {
        // Does nothing when no address is cached; if the adapter is off it is only enabled here,
        // and onAdapterStatus starts the scan once it reports the adapter on.
        if (!TextUtils.isEmpty(getCacheDeviceAddress())) {
            if (!mJl_bluetoothRcsp.isEnabled()) {
                mJl_bluetoothRcsp.enable();
            } else {
                mJl_bluetoothRcsp.startScan();
            }
        }
    }

    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        //设备连接状态改变的监听
        //参数 bluetoothDevice：连接状态改变的设备
        //参数 i：当前设备状态
        @Override
        public void onConnection(BluetoothDevice bluetoothDevice, int i) {
            super.onConnection(bluetoothDevice, i);
            Logcat.e(tag, "------------onConnection-----------------" + i
                    + "\tdevice:" + bluetoothDevice + "\tgetConnectedDevice:"
                    + mJl_bluetoothRcsp.getConnectedDevice() + "");
            // Status 0 is success, status 2 counts as a drop only when no device is left
            // connected, and status 1 is a failed attempt.
            if (bluetoothDevice == null) return;
            if (i == 0) {
                connectionSuccessed(bluetoothDevice);
            } else if ((null == mJl_bluetoothRcsp.getConnectedDevice())
                    && (i == 2)) {
                //断开
                if (cancelConnect) {
                    cancelConnect = false;
                    connectTimes = 0;
                    cancelConnecting(bluetoothDevice);
                    return;
                }
                // With connectTimes at 0 no attempt was pending, so this is a drop of an
                // established link: listeners are told, and a BLE reconnect follows only if an
                // address is cached, the adapter is on and reconnection is allowed.
                if (connectTimes == 0) {
                    String savedDeviceAddress = getCacheDeviceAddress();
                    onDisconnected(bluetoothDevice);
                    if (!TextUtils.isEmpty(savedDeviceAddress) && mJl_bluetoothRcsp.isEnabled() && allowReconnect) {
                        Debug.e(tag, "onConnection-------------------4.0断开回连");
                        connectToBleDevice(bluetoothDevice);
                    }
                } else {
                    // Worked count from connectToBleDevice setting 3: drops at 3 and 2 each retry
                    // via connectionFailed, leaving 2 then 1; the drop at 1 is lowered to 0 here
                    // so connectionFailed reports failure, giving two retries in all.
                    if (connectTimes == 1) {
                        connectTimes--;
                    }
                    connectionFailed(bluetoothDevice);
                }
            } else if (i == 1) {
                // Failure status 1 skips the adjustment above, so starting from 3 it retries three
                // times (3, 2, 1) before reporting failure at 0.
                connectionFailed(bluetoothDevice);
            }
        }

        //蓝牙的扫描监听
        //参数 bluetoothDevice：发现的新蓝牙设备
        @Override
        public void onDiscovery(BluetoothDevice bluetoothDevice, byte[] bytes) {
            super.onDiscovery(bluetoothDevice, bytes);
            onDiscoveryed(bluetoothDevice);
        }

        //蓝牙的扫描结束监听
        //参数 bEnabled：扫描是否可用
        //参数 bScanning：是否正在扫描
        @Override
        public void onDiscoveryStatus(boolean bEnabled, boolean bScanning) {
            super.onDiscoveryStatus(bEnabled, bScanning);
            // A new scan is started whenever the library reports scanning as both enabled and
            // active.
            if (bEnabled && bScanning) {
                mJl_bluetoothRcsp.startScan();
            }
        }

        //蓝牙3.0连接状态的监听
        //参数 bluetoothDevice：连接状态改变的蓝牙3.0设备
        //参数 i：连接状态
        @Override
        public void onA2dpStatus(BluetoothDevice bluetoothDevice, int i) {
            super.onA2dpStatus(bluetoothDevice, i);
            Logcat.i("bluetooth appliction", "------------onA2dpStatus-----------------" + i);
            // A classic A2DP link coming up can pull in the matching BLE link; status 0 clears the
            // retry counter so a later connectToBleDevice is not refused.
            if (i == 2) {
                connectBleWhenBreConnected(bluetoothDevice);
            } else if (i == 0) {
                connectTimes = 0;
            }
        }

        @Override
        public void onHfpStatus(BluetoothDevice bluetoothDevice, int i) {
            super.onHfpStatus(bluetoothDevice, i);
            Logcat.i("bluetooth appliction", "------------onHfpStatus-----------------" + i);
            if (i == 2) {
                connectBleWhenBreConnected(bluetoothDevice);
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice bluetoothDevice, int i) {
            super.onBondStatus(bluetoothDevice, i);
            Logcat.i("bluetooth appliction", "------------onBondStatus-----------------" + i);
            // Pairing started by startConnectByBreProfiles finishes here, and that method is run
            // again so it now takes the paired branch.
            if (BluetoothDevice.BOND_BONDED == i) {
                startConnectByBreProfiles(bluetoothDevice);
            }
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice bluetoothDevice, ParcelUuid[] parcelUuids) {
            super.onDeviceUuidsDiscovery(bluetoothDevice, parcelUuids);
            // Only handles UUID results this class asked for; the flag is cleared at once so a
            // second result for the same request is ignored.
            if (!isRequestUuid) {
                return;
            }
            isRequestUuid = false;
            //获得设备的uuid后，通过经典蓝牙协议连接
            if (bluetoothDevice != null && !mJl_bluetoothRcsp.isConnectedByProfile(bluetoothDevice)) {
                // HFP is preferred; A2DP is tried only when the device has no HFP, unlike the
                // UUID-known branch of startConnectByBreProfiles, which tries both.
                if (mJl_bluetoothRcsp.deviceHasHfp(bluetoothDevice)) {
                    mJl_bluetoothRcsp.connectByHfp(bluetoothDevice);
                } else if (mJl_bluetoothRcsp.deviceHasA2dp(bluetoothDevice)) {
                    mJl_bluetoothRcsp.connectByA2dp(bluetoothDevice);
                }
            }
        }

        //蓝牙适配器的监听
        //参数 i：状态
        //参数 b：是否接收到广播
        @Override
        public void onAdapterStatus(boolean i, boolean b) {
            super.onAdapterStatus(i, b);
            if (!i) {
                Toast.makeText(getApplicationContext(), "蓝牙设备已关闭", Toast.LENGTH_SHORT).show();
            } else {
                //蓝牙打开后 搜索设备
                connectTimes = 0;
                mJl_bluetoothRcsp.startScan();
            }
        }

        //接收设备发来的数据
        //参数 bytes：第一个字节为数据类型
        //参数 data：数据
        @Override
        public boolean onDeviceCommand(byte[] bytes, byte[] data) {
            if (data != null) {
                Logcat.e(tag, "command  data----------" + CHexConver.byte2HexStr(data, data.length));
            }
            // An empty command or no connected device ends handling here, returning false without
            // parsing or forwarding.
            if (bytes.length < 1 || mJl_bluetoothRcsp.getConnectedDevice() == null) {
                return false;
            }
            Logcat.e(tag, "command----------" + CHexConver.byte2HexStr(bytes, bytes.length));
            // The device's 0xA5 command makes the app convert the connected BLE address to its
            // classic address and start a classic profile connection to it.
            if ((bytes[0] & 0xFF) == 0xA5) {//获得蓝牙配对地址
                Logcat.e(tag, "receiver a5----------");

                String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(mJl_bluetoothRcsp.getConnectedDevice().getAddress());
                startConnectByBreProfiles(mJl_bluetoothRcsp.getRemoteDevice(breAddress)
                );
            } else if (bytes[0] == (byte) 0x87) {
                // The 0x87 command is answered by syncing time; either way the raw command still
                // goes on to AiRcspManager.
                mJl_bluetoothRcsp.syncTime(null);
            }
            AiRcspManager.getInstance().parseCmd(bytes);
            return super.onDeviceCommand(bytes, data);
        }

        //设备上下线监听
        //参数 onLineIndex:上下线设备索引
        //参数 isOnLine:true为上线，false为下线
        @Override
        public void onDeviceOnlineStateChange(byte onLineIndex, boolean isOnLine) {
            super.onDeviceOnlineStateChange(onLineIndex, isOnLine);
            onDeviceOnlineChange(onLineIndex, isOnLine);
        }

        //设备语音数据data监听
        @Override
        public void onDeviceVoiceCallback(byte[] data) {
            super.onDeviceVoiceCallback(data);
            AiRcspManager.getInstance().parseDeviceVoice(data);
        }

        //设备协议License监听
        @Override
        public void onDeviceLicenseCallback(String license) {
            super.onDeviceLicenseCallback(license);
            onLicenseReceive(license);
        }

        //获取设备当前播放文件簇数的监听
        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int fileCluster) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(fileCluster);
            Logcat.e(tag, "-----------onDeviceMusicCurrentFileClusterNumberCallback------" + fileCluster);
        }
    };

    //连接成功时的回调
    protected void onConnected(BluetoothDevice bluetoothDevice) {
        Toast.makeText(getApplicationContext(), "蓝牙设备连接成功", Toast.LENGTH_SHORT).show();
    }

    //断开连接的回调
    protected void onDisconnected(BluetoothDevice bluetoothDevice) {
        Toast.makeText(this.getApplicationContext(), "蓝牙设备连接已断开", Toast.LENGTH_SHORT).show();
        // Playback is paused and audio focus given up only when the media player has been created.
        if (JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer() != null) {
            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().abandonAudioFocus();
        }
    }

    //扫描到指定设备回调
    protected void onDiscoveryed(BluetoothDevice bluetoothDevice) {
        Logcat.e(tag, " -----------onDiscoveryed-------- ");
        String savedDeviceAddress = getCacheDeviceAddress();
        // Only the BLE entry of the cached device triggers a connection. Scanning stops before
        // connecting.
        if ((bluetoothDevice.getAddress().equals(savedDeviceAddress) && bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                && allowReconnect) {
            mJl_bluetoothRcsp.stopScan();
            connectToBleDevice(bluetoothDevice);
            Logcat.e(tag, "扫描到保存到的蓝牙-------------------连接ble");
        }
    }

    //连接失败时的回调
    protected void onConnectFailed(BluetoothDevice bluetoothDevice) {
        Toast.makeText(getApplicationContext(), "蓝牙连接失败", Toast.LENGTH_SHORT).show();
    }

    public void setConnectedFailedListener(OnConnectedFailedListener connectedFailedListener) {
        this.connectedFailedListener = connectedFailedListener;
    }

    /**
     * With budget left the connect is retried directly and the counter decremented; at 0 the
     * failure is reported to the subclass hook, the single failure listener and every status
     * callback, in that order.
     */
    private void connectionFailed(BluetoothDevice bluetoothDevice) {
        if (connectTimes == 0) {
            onConnectFailed(bluetoothDevice);
            if (connectedFailedListener != null) {
                connectedFailedListener.onFailed();
            }
            for (BtConnectStatusCallback statusCallback : statusCallbacks) {
                statusCallback.onFailed(bluetoothDevice);
            }
        } else {
            mJl_bluetoothRcsp.connectToDevice(bluetoothDevice);
            connectTimes--;
        }
    }


    /**
     * 取消连接的回调
     */
    private void cancelConnecting(BluetoothDevice bluetoothDevice) {
        // Listeners get onCancel instead of onFailed, and connectTimes was already cleared by the
        // caller, so no retry or reconnect follows.
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onCancel(bluetoothDevice);
        }
    }

    private void connectionSuccessed(BluetoothDevice bluetoothDevice) {
        // Scanning stops first and the address is saved before the command chain, so later
        // reconnect paths compare against this device.
        mJl_bluetoothRcsp.stopScan();
        cancelConnect = false;
        saveCacheDevice(bluetoothDevice);
        String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(bluetoothDevice.getAddress());
        startJLBluetoothRcsp(
                mJl_bluetoothRcsp.getRemoteDevice(breAddress)
        );
        // Cleared after success so a later drop at 0 is treated as a disconnect, not as a failed
        // attempt.
        connectTimes = 0;
        onConnected(bluetoothDevice);
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onSuccessed(bluetoothDevice);
        }
    }


    /**
     * 用于设置是否取消连接
     * 连接的时候必须用这个，否则会被断开后会重连
     */
    public void cancelConnecting() {
        // Only acts while a connection is in progress; on an idle or already connected stack it
        // does nothing and leaves the flag clear.
        if (mJl_bluetoothRcsp.isConnecting()) {
            cancelConnect = true;
            mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp.getConnectingDevice());
        }
    }

    @Deprecated
    protected void onTfStateChange(boolean bTfState) {
        Toast.makeText(getApplicationContext(), tfOnline ? "tf卡在线" : "不在线", Toast.LENGTH_LONG).show();
    }

    //设备上下线变化
    protected void onDeviceOnlineChange(byte onLineIndex, boolean isOnLine) {
        Logcat.e(tag, "---------onDeviceOnlineChange---------deviceIndex="
                + onLineIndex + "\tonline=" + isOnLine);
        String deviceName;
        // Index 0 or 1 is shown as TFCard0 or TFCard1, 2 as USB 0, and any index above 2 as an
        // unknown device.
        if (onLineIndex < 2) {
            deviceName = "TFCard" + onLineIndex;
        } else if (onLineIndex == 2) {
            deviceName = "USB 0";
        } else {
            deviceName = "未知设备";
        }
        String status = isOnLine ? "上线" : "下线";
        String hint = "设备状态变化：" + deviceName + status;
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
    }


    /**
     * 连接bre指令
     */
    public void startConnectByBreProfiles(BluetoothDevice mConnectedDevice) {
        Logcat.e("bluetooth appliction", "------------startConnectByBreProfiles-----------------begin");
        // A BLE device is first swapped for its classic counterpart through the address exchange,
        // since pairing and profile connections use the classic address.
        if (JL_BluetoothRcsp.isBleDevice(mConnectedDevice)) {
            String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(mConnectedDevice.getAddress());
            mConnectedDevice = mJl_bluetoothRcsp.getRemoteDevice(breAddress);
        }
        if (!mJl_bluetoothRcsp.isPaired(mConnectedDevice)) {
            mJl_bluetoothRcsp.pair(mConnectedDevice);
        } else {
            // Without cached UUIDs an SDP query is started and the connection continues in
            // onDeviceUuidsDiscovery once the flag is seen.
            if (mConnectedDevice.getUuids() == null) {
                isRequestUuid = true;
                mConnectedDevice.fetchUuidsWithSdp();
            } else {
                isRequestUuid = false;
                // Both profiles are tried when present; if the cached UUIDs show neither, they are
                // fetched again in case they were incomplete.
                if (mJl_bluetoothRcsp.deviceHasHfp(mConnectedDevice)) {
                    mJl_bluetoothRcsp.connectByHfp(mConnectedDevice);
                }
                if (mJl_bluetoothRcsp.deviceHasA2dp(mConnectedDevice)) {
                    mJl_bluetoothRcsp.connectByA2dp(mConnectedDevice);
                }
                if (!mJl_bluetoothRcsp.deviceHasHfp(mConnectedDevice)
                        && !mJl_bluetoothRcsp.deviceHasA2dp(mConnectedDevice)) {

                    isRequestUuid = true;
                    mConnectedDevice.fetchUuidsWithSdp();
                }
            }
        }
    }

    //断开经典蓝牙
    private void sendBreDisconnectCmd(final BluetoothDevice breDevice) {
        Logcat.i(tag, "--------------------sendBreDisconnectCmd begin---------------");
        // Sends 0xA5 only while the classic device has no profile connection; response code 5,
        // marked as a timeout, resends it, and the recursion stops once a profile connects.
        if (mJl_bluetoothRcsp.isConnectedByProfile(breDevice))
            return;
        mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0xA5},
                new JL_BluetoothRcspRespond() { //异步回调
                    @Override
                    public void onRespond(int i, int j) {
                        super.onRespond(i, j);
                        //超时后重发
                        if (i == 5) {
                            sendBreDisconnectCmd(breDevice);
                        }
                    }
                });
    }

    //连接经典蓝牙
    private void startJLBluetoothRcsp(final BluetoothDevice breDevice) {
        // Chain of three commands: 0x80, logged as the version request, then 0x85 after any reply,
        // and once 0x85 returns data the inquire interval is set to 500 and the 0xA5 step runs; a
        // status-only reply to 0x85 ends the chain.
        mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x80},
                new JL_BluetoothRcspRespond() { //异步回调
                    @Override
                    public void onRespond(int i, int j) {
                        super.onRespond(i, j);
                        Logcat.e(tag, "--------------------JL_COMMAND_VERSION_GET ---------------" + i);
                        mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x85},
                                new JL_BluetoothRcspRespond() { //异步回调
                                    @Override
                                    public void onRespond(byte[] data) {
                                        super.onRespond(data);
                                        mJl_bluetoothRcsp.setDeviceInquireTimeInterval(500);
                                        Logcat.e(tag, "--------------------JL_COMMAND_MODE_GET ---------------");
                                        sendBreDisconnectCmd(breDevice);
                                    }

                                    @Override
                                    public void onRespond(int i, int j) {
                                        super.onRespond(i, j);
                                        Logcat.e(tag, "--------------------JL_COMMAND_MODE_GET ---------------" + i);
                                    }
                                });

                    }

                });
    }

    //经典蓝牙连接成功后
    protected void connectBleWhenBreConnected(BluetoothDevice bluetoothDevice) {
        // Skipped when reconnection is disabled or BLE is already connected; the classic address
        // is exchanged for the BLE one and only the cached device is connected.
        if (!allowReconnect) return;
        String savedDeviceAddress = getCacheDeviceAddress();
        if (mJl_bluetoothRcsp.getConnectedDevice() == null && bluetoothDevice != null
                && mJl_bluetoothRcsp.isEnabled()) {//蓝牙3.0连上，4.0没有连上
            BluetoothDevice localDevice = mJl_bluetoothRcsp.getRemoteDevice(mJl_bluetoothRcsp.exchangeBluetoothAddress(bluetoothDevice.getAddress()));
            if (localDevice == null) return;
            if (localDevice.getAddress().equals(savedDeviceAddress)) {
                Logcat.e(tag, "a2dp连上，4.0没有连上-------------------连接ble->" + connectTimes);
                connectToBleDevice(localDevice);
            }
        }

    }

    public void exit() {
        Log.e(tag, "-----------------exit-------------------------");
        // The callback is unregistered before disconnecting; release() separately unbinds the
        // media service.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        disconnectBluetooth();
    }

    public void release() {
        JL_MediaPlayerServiceManager.getInstance().unbindService();
    }

    //断开连接蓝牙
    public void disconnectBluetooth() {
        // Clearing the budget first makes the resulting drop go through the plain-disconnect path
        // rather than a retry.
        connectTimes = 0;
        BluetoothDevice mConnectedDevice = mJl_bluetoothRcsp.getConnectedBLEDevice();
        if (mConnectedDevice != null) {
            BluetoothDevice localDevice = mJl_bluetoothRcsp.getRemoteDevice(mJl_bluetoothRcsp.exchangeBluetoothAddress(mConnectedDevice.getAddress()));
            mJl_bluetoothRcsp.disconnectFromDevice(mConnectedDevice);
            // The BLE link is dropped, then the matching classic profiles too, if they are
            // connected.
            if (mJl_bluetoothRcsp.isConnectedByProfile(localDevice)) {
                mJl_bluetoothRcsp.disconnectFromProfiles(localDevice);
            }
        }
    }

    //连接蓝牙
    public void connectToBleDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Logcat.e(tag, "connectToBleDevice-------------------device is null->");
            return;
        }
        // A call for a device that is not currently connecting resets the budget; a repeat call
        // while that same device is still connecting finds it non-zero and is ignored.
        if (!mJl_bluetoothRcsp.isConnectingDevice(bluetoothDevice)) {
            connectTimes = 0;
        }
        if (connectTimes != 0) {
            Logcat.e(tag, "connectToBleDevice-------------------connectTimes != 0->");
            return;
        }
        // Only one BLE device is kept: any current one is disconnected before connecting the new
        // one.
        if (mJl_bluetoothRcsp.getConnectedDevice() != null) {
            mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp.getConnectedDevice());
        }
        List<BluetoothDevice> profileDevices = mJl_bluetoothRcsp.getDevicesConnectedByProfile();
        if (profileDevices != null) {
            for (BluetoothDevice bd : profileDevices) {
                // A null entry or an empty address ends the whole method early, so no connect is
                // attempted in that case.
                if (bd == null) return;
                String breAddress = bd.getAddress();
                if (TextUtils.isEmpty(breAddress)) {
                    Logcat.e(tag, "connectToBleDevice-------------------TextUtils.isEmpty(breAddress)->");
                    return;
                }
                // Classic profiles belonging to other devices are dropped, while the requested
                // device's own classic link is kept.
                if (!bluetoothDevice.getAddress().equals(mJl_bluetoothRcsp.exchangeBluetoothAddress(breAddress))) {
                    mJl_bluetoothRcsp.disconnectFromProfiles(bd);
                }
            }
        }
        // Armed before notifying listeners and calling connectToDevice, so failure statuses from
        // this attempt are counted against the budget of 3.
        connectTimes = 3;
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onStarted(bluetoothDevice);
        }
        int ret = mJl_bluetoothRcsp.connectToDevice(bluetoothDevice);
        Logcat.i(tag, "connectToDevice----------------\t ret=" + ret);
    }

    //缓存保存的设备
    public void saveCacheDevice(BluetoothDevice bluetoothDevice) {
        PreferencesHelper.putStringValue(getApplicationContext(), "KEY_CACHE_DEVICE_ADDRESS",
                bluetoothDevice.getAddress());
    }

    //清除保存的缓存设备
    public void cleanCacheDevice() {
        // Writing an empty address makes TextUtils.isEmpty true for later reads, so scanDevice and
        // drop-time reconnects stop until a new device connects.
        PreferencesHelper.putStringValue(getApplicationContext(), "KEY_CACHE_DEVICE_ADDRESS",
                "");
    }

    public String getCacheDeviceAddress() {
        return PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("KEY_CACHE_DEVICE_ADDRESS",
                "");
    }


    /**
     * Empty hook called from onDeviceLicenseCallback for subclasses that need the device license
     * string.
     */
    protected void onLicenseReceive(String licence) {
    }

}

package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/**
 * Events of the Bluetooth layer and the speaker. Register with
 * JL_BluetoothRcsp.registerBluetoothCallback; override what is needed. All run on the main thread.
 */
public class JL_BluetoothRcspCallback {

    /**
     * @param status 0 connected, 1 failed, 2 disconnected, 3 connecting
     */
    public void onConnection(BluetoothDevice device, int status) {
    }

    /**
     * A device found by a scan; scanRecord is its advertisement (null for a classic entry).
     */
    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
    }

    public void onDiscoveryStatus(boolean bEnabled, boolean bScanning) {
    }

    /**
     * @param status a BluetoothProfile state: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    public void onA2dpStatus(BluetoothDevice device, int status) {
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
    }

    public void onBondStatus(BluetoothDevice device, int status) {
    }

    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
    }

    /**
     * @param enabled   the adapter is on
     * @param broadcast the change came from the system's broadcast
     */
    public void onAdapterStatus(boolean enabled, boolean broadcast) {
    }

    /**
     * A command the speaker sent.
     *
     * @param command the whole command: opcode, then its parameters
     * @param data    the parameters alone (the command without its opcode)
     * @return true when handled
     */
    public boolean onDeviceCommand(byte[] command, byte[] data) {
        return false;
    }

    /**
     * @param deviceIndex 0 and 1 the TF cards, 2 the USB disk
     */
    public void onDeviceOnlineStateChange(byte deviceIndex, boolean isOnLine) {
    }

    /**
     * Speex voice data from the speaker's microphone: one narrowband frame per call.
     */
    public void onDeviceVoiceCallback(byte[] data) {
    }

    public void onDeviceLicenseCallback(String license) {
    }

    public void onFunEnableConfigCallback(int enableConfig) {
    }

    public void onMaxVolumeCallback(int maxVolume) {
    }

    public void onCurrentVolumeCallback(int currentVolume) {
    }

    public void onDeviceMusicPlayFileNameCallback(String name) {
    }

    public void onDeviceMusicCurrentFileClusterNumberCallback(int fileCluster) {
    }

    /**
     * The times below are in seconds.
     */
    public void onDeviceMusicCurrentPlayTimeCallback(int currentPlayTime) {
    }

    public void onDeviceMusicStartTimeCallback(int startTime) {
    }

    public void onDeviceMusicTotalTimeCallback(int totalTime) {
    }

    public void onDeviceMusicCurrentPlayModeCallback(int playMode) {
    }
}

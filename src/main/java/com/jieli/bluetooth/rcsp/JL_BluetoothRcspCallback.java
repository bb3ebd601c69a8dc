package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/** Events of the Bluetooth layer and the speaker, on the main thread; override what is needed. */
public class JL_BluetoothRcspCallback {

    /** @param status 0 connected, 1 failed, 2 disconnected, 3 connecting */
    public void onConnection(BluetoothDevice device, int status) {
    }

    /** scanRecord: the advertisement, null for a classic entry. */
    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
    }

    public void onDiscoveryStatus(boolean bEnabled, boolean bScanning) {
    }

    /** @param status a BluetoothProfile state */
    public void onA2dpStatus(BluetoothDevice device, int status) {
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
    }

    public void onBondStatus(BluetoothDevice device, int status) {
    }

    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
    }

    /** broadcast: the change came from the system's broadcast. */
    public void onAdapterStatus(boolean enabled, boolean broadcast) {
    }

    /** A speaker command: opcode and parameters, and the parameters alone; true when handled. */
    public boolean onDeviceCommand(byte[] command, byte[] data) {
        return false;
    }

    /** @param deviceIndex 0 and 1 the TF cards, 2 the USB disk */
    public void onDeviceOnlineStateChange(byte deviceIndex, boolean isOnLine) {
    }

    /** One speex narrowband frame from the speaker's microphone. */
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

    /** Times in seconds. */
    public void onDeviceMusicCurrentPlayTimeCallback(int currentPlayTime) {
    }

    public void onDeviceMusicStartTimeCallback(int startTime) {
    }

    public void onDeviceMusicTotalTimeCallback(int totalTime) {
    }

    public void onDeviceMusicCurrentPlayModeCallback(int playMode) {
    }
}

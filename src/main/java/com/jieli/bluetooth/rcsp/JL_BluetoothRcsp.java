package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Calendar;
import java.util.List;

/** The Bluetooth layer of the app: one shared instance holds the link to the speaker. */
public class JL_BluetoothRcsp extends JL_BluetoothRcspDeviceMusic {
    private static JL_BluetoothRcsp sInstance;

    private JL_BluetoothRcsp(Context context) {
        super(context);
    }

    /** Null context: the instance as it is. Another application's context: starts from nothing on it. */
    public static synchronized JL_BluetoothRcsp instantiate(Context context) {
        if (context == null) return sInstance;
        if (sInstance == null) {
            sInstance = new JL_BluetoothRcsp(context);
        } else if (sInstance.mContext != context.getApplicationContext()) {
            sInstance.mConnectedDevice = null;
            sInstance.mCurrentDevice = null;
            sInstance.isConnecting = false;
            sInstance.setDeviceMusicModeIndex((byte) -1);
            sInstance.setDeviceMusicDeviceIndex((byte) -1);
            sInstance.attach(context);
        }
        return sInstance;
    }

    /** The music mode is the one the speaker names "MUSIC"; -1 when it has none. */
    @Override
    void onDeviceModeListCallback(List<String> modes) {
        setDeviceMusicModeIndex((byte) modes.indexOf("MUSIC"));
        super.onDeviceModeListCallback(modes);
    }

    public static boolean isBleDevice(BluetoothDevice device) {
        return device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    public BluetoothDevice getConnectedBLEDevice() {
        return isBleLink() ? mConnectedDevice : null;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Turns the adapter on; onAdapterStatus(true, true) follows. */
    public boolean enable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.enable();
    }

    public BluetoothDevice getRemoteDevice(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The speaker's classic (even) and BLE (odd) addresses differ in the last bit only; null if invalid. */
    public String exchangeBluetoothAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        int last = Integer.parseInt(address.substring(15), 16) ^ 1;
        return address.substring(0, 15) + String.format("%02X", last);
    }

    /** 0x87, year (2 bytes), month, day, hour, minute, second. */
    public int syncTime(JL_BluetoothRcspRespond respond) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        return sendCommandToDevice(new byte[]{(byte) 0x87, (byte) (year >> 8), (byte) year,
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)}, respond);
    }

    /** The speaker reports the volume it set with a volume command (0x83). */
    public int setVolume(int volume, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{(byte) 0x86, (byte) volume}, respond);
    }

    /** Asks music attributes; the reply reaches the music callbacks as the speaker's reports do. */
    public int getModeAttributeValue(int[] attrs, byte modeIndex, JL_BluetoothRcspRespond respond) {
        byte[] command = new byte[attrs.length + 3];
        command[0] = 1;
        command[1] = modeIndex;
        command[2] = JL_MUSIC_COMMAND_MUSIC_INFO_PULL;
        for (int i = 0; i < attrs.length; i++) command[i + 3] = (byte) attrs[i];
        return sendCommandToDevice(command, respond);
    }

    /** How often (ms) the speaker reports its state. */
    public int setDeviceInquireTimeInterval(int millis) {
        return sendCommandToDevice(new byte[]{(byte) 0x8D, (byte) (millis >> 8), (byte) millis}, null);
    }
}

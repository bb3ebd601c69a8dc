package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * The Bluetooth layer of the app: one shared instance (instantiate) holds the link to the speaker.
 */
public class JL_BluetoothRcsp extends JL_BluetoothRcspDeviceMusic {
    private static JL_BluetoothRcsp sInstance;

    private JL_BluetoothRcsp(Context context) {
        super(context);
    }

    /**
     * The one instance of the process. A null context returns it as it is (null before the first
     * call with a context). The context of another application, as a host that starts the app
     * again in the same process gives, makes it start from nothing on that application.
     */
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

    /** Null for an address that is not a valid one. */
    public BluetoothDevice getRemoteDevice(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * The speaker's classic and BLE addresses differ in the lowest bit of the last byte only
     * (classic even, BLE odd): "20:19:08:30:00:A0" gives "20:19:08:30:00:A1" and back. Null for an
     * address that is not a valid one.
     */
    public String exchangeBluetoothAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        int last = Integer.parseInt(address.substring(15), 16) ^ 1;
        return address.substring(0, 15) + String.format("%02X", last);
    }

    /** Sends the phone's clock: 0x87, year (two bytes), month, day, hour, minute, second. */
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

    /**
     * Asks music attributes (ATTR_CURRENT_TIME, ATTR_TOTAL_TIME); the reply reaches the music
     * callbacks as the speaker's own reports do.
     */
    public int getModeAttributeValue(int[] attrs, byte modeIndex, JL_BluetoothRcspRespond respond) {
        byte[] command = new byte[attrs.length + 3];
        command[0] = 1;
        command[1] = modeIndex;
        command[2] = JL_MUSIC_COMMAND_MUSIC_INFO_PULL;
        for (int i = 0; i < attrs.length; i++) {
            command[i + 3] = (byte) attrs[i];
        }
        return sendCommandToDevice(command, respond);
    }

    /** Tells the speaker how often, in milliseconds, to report its state (0x8D). */
    public int setDeviceInquireTimeInterval(int millis) {
        return sendCommandToDevice(new byte[]{(byte) 0x8D, (byte) (millis >> 8), (byte) millis}, null);
    }
}

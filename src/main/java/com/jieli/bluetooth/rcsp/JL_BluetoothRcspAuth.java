package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Certification: 0x81 with four random bytes, echoed back by the speaker (no key). Then the licence,
 * the mode list and onDeviceConnection(device, 0); any other answer drops the link.
 */
class JL_BluetoothRcspAuth extends JL_BluetoothRcspConnection {
    private final Random mRandom = new Random();

    JL_BluetoothRcspAuth(Context context) {
        super(context);
    }

    @Override
    int startCertifying(final BluetoothDevice device) {
        final byte[] command = new byte[5];
        mRandom.nextBytes(command);
        command[0] = (byte) 0x81;
        return send(UUID_WRITE_AUTH, command, new JL_BluetoothRcspRespond() {
            private byte[] echo;

            @Override
            public void onRespond(byte[] data) {
                echo = data;
            }

            @Override
            public void onRespond(int status, int result) {
                if (status == 0 && Arrays.equals(echo, Arrays.copyOfRange(command, 1, 5))) {
                    mRcspState = true;
                    requestDeviceLicense();
                    requestModeList();
                    onDeviceConnection(device, 0);
                } else {
                    disconnectFromDevice(device);
                }
            }
        });
    }

    /** Reply: [current mode, each mode's name as length and ASCII]; the index is the place in the list. */
    private void requestModeList() {
        sendCommandToDevice(new byte[]{(byte) 0x85}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] data) {
                mStateInfos.mode = data[0];
                List<String> modes = new ArrayList<>();
                int i = 1;
                while (i < data.length && i + 1 + (data[i] & 0xff) <= data.length) {
                    modes.add(new String(data, i + 1, data[i] & 0xff, Charset.forName("US-ASCII")));
                    i += 1 + (data[i] & 0xff);
                }
                onDeviceModeListCallback(modes);
            }

            @Override
            public void onRespond(int status, int result) {
                if (status == 5) requestModeList();
            }
        });
    }

    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        // mConnectedDevice follows every certified link (Connection sets it for SPP only).
        if (status == 0) {
            mConnectedDevice = device;
        } else if (status != 3) {
            mConnectedDevice = null;
            mCurrentDevice = null;
        }
        if (status != 3) isConnecting = false;
        super.onDeviceConnection(device, status);
    }
}

package com.jieli.bluetooth.rcsp;

import android.content.Context;

import java.nio.charset.Charset;

/** Calls made through the speaker. */
class JL_BluetoothRcspPhoneMusic extends JL_BluetoothRcspAuth {

    JL_BluetoothRcspPhoneMusic(Context context) {
        super(context);
    }

    /** 0x88 and the digits: the speaker dials over its hands-free link. */
    public int callPhone(String number, JL_BluetoothRcspRespond respond) {
        byte[] digits = number.getBytes(Charset.forName("US-ASCII"));
        byte[] command = new byte[digits.length + 1];
        command[0] = (byte) 0x88;
        System.arraycopy(digits, 0, command, 1, digits.length);
        return sendCommandToDevice(command, respond);
    }
}

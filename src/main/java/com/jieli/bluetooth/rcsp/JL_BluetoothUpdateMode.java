package com.jieli.bluetooth.rcsp;

import android.content.Context;

/** A link of the class chain; nothing in the app updates the speaker's firmware. */
class JL_BluetoothUpdateMode extends JL_BluetoothRcspConfig {

    JL_BluetoothUpdateMode(Context context) {
        super(context);
    }
}

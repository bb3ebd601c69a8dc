package com.jieli.bluetooth.rcsp;

import android.content.Context;

/**
 * The link of the chain between the configuration and the device music; nothing in the app updates
 * the speaker's firmware, so it adds nothing.
 */
class JL_BluetoothUpdateMode extends JL_BluetoothRcspConfig {

    JL_BluetoothUpdateMode(Context context) {
        super(context);
    }
}

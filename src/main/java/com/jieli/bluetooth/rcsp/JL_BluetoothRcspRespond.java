package com.jieli.bluetooth.rcsp;

/** onRespond(int, int) comes once per sent command; a reply with data gives onRespond(byte[]) first. */
public class JL_BluetoothRcspRespond {

    /** status: 0 taken, 1 refused, 5 no reply in time (send again), 12 link down; result: the speaker's code. */
    public void onRespond(int status, int result) {
    }

    public void onRespond(byte[] data) {
    }
}

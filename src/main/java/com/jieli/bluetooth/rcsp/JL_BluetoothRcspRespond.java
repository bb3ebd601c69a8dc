package com.jieli.bluetooth.rcsp;

/**
 * The answer to one command sent with sendCommandToDevice. onRespond(int, int) comes once per sent
 * command; a reply that carries data gives onRespond(byte[]) just before it.
 */
public class JL_BluetoothRcspRespond {

    /**
     * @param status 0 the speaker took the command; 5 no reply in time (send it again); 1 the speaker
     *               refused it; 12 the link went down first
     * @param result the speaker's result code (0 when taken)
     */
    public void onRespond(int status, int result) {
    }

    /**
     * @param data the data of the speaker's reply
     */
    public void onRespond(byte[] data) {
    }
}

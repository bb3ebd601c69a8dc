package com.jieli.bluetooth;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.speaker.SpeakerStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Through BluetoothApplication: connect, handshake, classic profiles, drop, retries, cancel. */
public class ConnectTest extends SpeakerTestBase {
    private final List<String> events = new ArrayList<>();

    /**
     * Calls the base setup first so that app exists before the callback is registered.
     */
    @Override
    public void start() {
        super.start();
        app.registerBtConnectStatusCallbacks(new BtConnectStatusCallback() {
            public void onStarted(BluetoothDevice d) { events.add("started"); }
            public void onSuccessed(BluetoothDevice d) { events.add("ok"); }
            public void onFailed(BluetoothDevice d) { events.add("failed"); }
            public void onCancel(BluetoothDevice d) { events.add("cancel"); }
        });
    }

    @Test
    public void connectsHandshakesPairsReconnectsAndExits() {
        connect();
        assertEquals(spk.ble, rcsp.getConnectedDevice());
        assertEquals(SpeakerStandIn.BLE_ADDRESS, app.getCacheDeviceAddress());
        assertTrue(spk.count(0x80) == 1 && spk.count(0x85) == 2 && spk.count(0xA5) == 1);
        assertEquals(BluetoothDevice.BOND_BONDED, spk.classic.getBondState());
        assertTrue(rcsp.isConnectedByProfile(spk.classic));

        // After the link drops, the app reconnects without being asked: a second attempt is made
        // and the same BLE device is connected again.
        spk.dropLink();
        idle(1000);
        assertEquals(2, spk.connectAttempts);
        assertEquals(spk.ble, rcsp.getConnectedDevice());

        // Exiting the app closes both the BLE link and the classic profile, and the unchanged
        // count of 2 shows no reconnect follows.
        app.exit();
        idle(1000);
        assertNull(rcsp.getConnectedDevice());
        assertFalse(rcsp.isConnectedByProfile(spk.classic));
        assertEquals(2, spk.connectAttempts);
    }

    @Test
    public void triesFourTimesThenFails() {
        // Nine refusals is more than the app ever tries, so it gives up after its fourth attempt
        // and reports a single failure after a single start.
        spk.refuseConnections(9);
        connect();
        assertEquals(4, spk.connectAttempts);
        assertEquals("[started, failed]", events.toString());
    }

    @Test
    public void cancelWhileConnecting() {
        app.connectToBleDevice(spk.ble);
        // The cancel comes before the looper has run, so the attempt ends with a cancel callback
        // and leaves neither a connected nor a connecting device.
        app.cancelConnecting();
        idle(1000);
        assertEquals("[started, cancel]", events.toString());
        assertNull(rcsp.getConnectedDevice());
        assertFalse(rcsp.isConnecting());
    }

    @Test
    public void connectThatCannotStartReturnsItsCode() {
        // an unpaired classic device whose bonding does not start
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A non-zero code means the connect did not start, and no connecting device is kept.
        assertEquals(1, rcsp.connectToDevice(other));
        assertNull(rcsp.getConnectingDevice());
    }
}

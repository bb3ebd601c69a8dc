package com.jieli.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.host.Host;
import com.jieli.speaker.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app as started, with the speaker stand-in in reach. */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerTestBase {
    /**
     * Package-private so that the test classes in this package use them directly.
     */
    BluetoothApplication app;
    SpeakerStandIn spk;
    JL_BluetoothRcsp rcsp;

    @Before
    public void start() {
        app = (BluetoothApplication) RuntimeEnvironment.getApplication();
        spk = SpeakerStandIn.install(app);
        rcsp = app.getJl_bluetoothRcsp();
    }

    @After
    public void stop() {
        // Stops what the test started so the next test begins fresh.
        Host.stop();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that time.
     */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the profile worker thread's requests go out and their replies come back. */
    static void settle() throws InterruptedException {
        // Twenty rounds of a 5 ms real sleep and a 10 ms looper advance, about 100 ms of real time
        // and 200 ms of looper time in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            idle(10);
        }
    }

    /**
     * 1000 ms of looper time lets the connection, the handshake and the later requests finish.
     */
    void connect() {
        app.connectToBleDevice(spk.ble);
        idle(1000);
    }
}

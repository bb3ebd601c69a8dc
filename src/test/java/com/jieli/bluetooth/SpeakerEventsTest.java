package com.jieli.bluetooth;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.speaker.SpeakerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The speaker's reports reach the app and the state it keeps. */
public class SpeakerEventsTest extends SpeakerTestBase {

    @Test
    public void onlineTimeAndAdapterEvents() {
        connect();
        // Storage index 1 going online is shown to the user as a toast.
        spk.setOnline(1, true);
        idle(10);
        assertEquals("设备状态变化：TFCard1上线", ShadowToast.getTextOfLatestToast());
        spk.askTime();
        idle(10);
        assertNotNull(spk.time);
        // The adapter-off broadcast is handled by the app itself, without the speaker being
        // involved.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertEquals("蓝牙设备已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicStateVolumeAndVoice() {
        spk.mode = SpeakerStandIn.MUSIC;
        final List<Integer> voice = new ArrayList<>();
        // Registered before connecting, so every voice packet sent after the handshake is counted.
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onDeviceVoiceCallback(byte[] data) {
                voice.add(data.length);
            }
        });
        connect();
        spk.setPlaying(true);
        idle(10);
        assertTrue(rcsp.isDeviceMusicPlay());
        spk.setPlaying(false);
        idle(10);
        assertFalse(rcsp.isDeviceMusicPlay());
        rcsp.setVolume(20, null);
        idle(10);
        assertEquals(20, rcsp.getStateInfos().currentVolume);
        // The tone reaches the app as five voice callbacks of 38 bytes each.
        spk.sendTone(100);
        idle(10);
        assertEquals("[38, 38, 38, 38, 38]", voice.toString());
    }

    @Test
    public void playedTimeReachesTheMusicControlsInMilliseconds() {
        spk.mode = SpeakerStandIn.MUSIC;
        final List<Object> times = new ArrayList<>();
        connect();
        // The proxy answers equals by identity, records every current-time value and returns null
        // for every other call.
        PlayControlImpl.getInstance().registerPlayControlListener((PlayControlCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlayControlCallback.class}, (p, m, a) -> {
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("onCurrentTimeChange")) times.add(a[0]);
                    return null;
                }));
        spk.setPlaying(true);
        idle(5000);
        // Pausing and resuming makes the app report the played time again; after 5000 ms of play
        // the last value is 5000, so the time is given in milliseconds.
        spk.setPlaying(false);
        spk.setPlaying(true);
        idle(10);
        assertEquals(5000, times.get(times.size() - 1));
    }
}

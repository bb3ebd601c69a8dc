package com.jieli.bluetooth;

import static org.junit.Assert.*;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.speaker.SpeakerStandIn;

import org.junit.Test;

/** Licence and configuration from the speaker; Config's fill, resend and failure rules. */
public class SpeakerConfigTest extends SpeakerTestBase {

    @Test
    public void licenceAndConfigBuildTheSpeechStack() {
        connect();
        // The licence and speech manager are held by the concrete MainApplication, not by the base
        // application type.
        MainApplication main = (MainApplication) app;
        assertEquals(SpeakerStandIn.LICENCE, main.getDevLicense());
        assertEquals(1, rcsp.getStateInfos().configInfo.getNlpPlatform());
        assertEquals(2, rcsp.getStateInfos().configInfo.getTtsType());
        assertTrue(main.getSpeechAiManager() instanceof com.jieli.ai.deepbrain.SpeechAiManager);
        // 0x0F sets none of the default bits, so they are added.
        assertEquals(0x8000006F, rcsp.getStateInfos().enableConfig);
    }

    @Test
    public void switchesWithADefaultBitAreKeptAndALateReplyIsAskedAgain() {
        // 0x21 contains 0x20, one of the bits in the 0x80000060 default mask, so it is kept as the
        // speaker gave it and no defaults are added.
        spk.features = 0x21;
        // The first configuration reply is withheld, so the app must send the request a second
        // time within the 2500 ms idle.
        spk.muteNext(0x97);
        connect();
        idle(2500);
        assertEquals(2, spk.count(0x97));
        assertEquals(0x21, rcsp.getStateInfos().enableConfig);
    }

    @Test
    public void configHelpersReadTheirSwitchBits() {
        // Each helper tests one bit: 1 mic, 2 alarm, 4 device resources, 8 phone call, 0x20 local
        // music, 0x40 online resources, 0x80 translate, 0x100 skill store.
        assertTrue(JL_BluetoothRcsp.isPhoneMicEnabel(1) && !JL_BluetoothRcsp.isPhoneMicEnabel(2));
        assertTrue(JL_BluetoothRcsp.isAlarmEnable(2) && !JL_BluetoothRcsp.isAlarmEnable(1));
        assertTrue(JL_BluetoothRcsp.isDeviceResEnable(4) && JL_BluetoothRcsp.isPhoneCallEnable(8));
        assertTrue(JL_BluetoothRcsp.isLocalMusicEnable(0x20) && JL_BluetoothRcsp.isOnlineResEnable(0x40));
        assertTrue(JL_BluetoothRcsp.isTranslateEnable(0x80) && JL_BluetoothRcsp.isSkillStoreEnable(0x100));
        assertFalse(JL_BluetoothRcsp.isSkillStoreEnable(0x80));
    }

    @Test
    public void refusedRequestsGiveTheDefaults() {
        spk.failNext(0x96);
        spk.failNext(0x97);
        connect();
        // When both requests are refused, the app falls back to the 0x80000060 default and to NLP
        // platform 0.
        assertEquals(0x80000060, rcsp.getStateInfos().enableConfig);
        assertEquals(0, rcsp.getStateInfos().configInfo.getNlpPlatform());
    }
}

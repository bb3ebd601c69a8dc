/*
 * Stand-in for what is around the app in a run or test: puts the speaker stand-in in range, brings the
 * cloud stand-in up and lets Robolectric's MediaPlayer play any URL as a 30 s track. (Robolectric binds
 * the app's own services for real: robolectric.bindRealServices in pom.xml.)
 */
package com.jieli.host;

import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.cloud.CloudStandIn;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.speaker.SpeakerStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

public class Host {

    /** Call first in a test or run, before the main looper runs. */
    public static SpeakerStandIn start() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        CloudStandIn.start();
        return SpeakerStandIn.install(RuntimeEnvironment.getApplication());
    }

    /**
     * Call after a test: one JVM runs many apps, and the app's singletons outlive each one, so its speech
     * stack is released before it can answer the next test's requests.
     */
    public static void stop() {
        MainApplication app = MainApplication.getApplication();
        if (app.getSpeechAiHandler() != null) app.getSpeechAiHandler().release();
        if (app.getSpeechAiManager() != null) app.getSpeechAiManager().release();
        AsrQueue.getInstance().clear();
    }
}

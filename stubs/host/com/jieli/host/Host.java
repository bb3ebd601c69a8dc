/*
 * Stand-in for what is around the app in a run or test: puts the speaker stand-in in range, brings the
 * cloud stand-in up and lets Robolectric's MediaPlayer play any URL as a 30 s track. (Robolectric binds
 * the app's own services for real: robolectric.bindRealServices in pom.xml.)
 */
package com.jieli.host;

import com.jieli.cloud.CloudStandIn;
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
}

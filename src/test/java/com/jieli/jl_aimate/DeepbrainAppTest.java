package com.jieli.jl_aimate;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.jieli.ai.deepbrain.SpeechAiManager;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.cloud.CloudStandIn;
import com.jieli.host.Host;
import com.jieli.jlAI.bean.JL_Music;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Jobs 7 and 9 on the app's side: the deepbrain stack that MainApplication builds, with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeepbrainAppTest {
    private CloudStandIn cloud;
    private MainApplication app;

    /** The app when its media player service cannot be bound. */
    public static class UnboundApp extends MainApplication {
        @Override
        public void onCreate() {
            shadowOf(this).declareComponentUnbindable(new ComponentName(this, JL_MediaPlayerService.class));
            super.onCreate();
        }
    }

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        cloud.reset();
        app = MainApplication.getApplication();
        ParamSettings.getInstance().setEnableAppParam(true);
        ParamSettings.getInstance().setNlpPlatform(1);
        app.initSpeechAiManager("");
    }

    @After
    public void stop() {
        Host.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void everyWakeUpIsAnsweredWithTheReplyTone() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        app.getSpeechAiHandler().onWakeUpSuccess("皮皮");
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "PlayAudio".equals(t.getName())));
        int once = played.get();
        assertTrue(once > 0);
        app.getSpeechAiHandler().onWakeUpSuccess("皮皮");
        waitFor(() -> played.get() == 2 * once);
    }

    @Test
    @Config(application = UnboundApp.class)
    public void pushWithoutAPlayerIsDropped() throws Exception {
        List<?>[] got = new List<?>[1];
        ((SpeechAiManager) app.getSpeechAiManager()).registerMPushCallback(new MPushCallback() {
            public void onMusicPush(List<JL_Music> list) { got[0] = list; }
        });
        waitFor(() -> cloud.isBound("YOUR_DEEPBRAIN_LICENSE"));
        cloud.pushPlaylist("YOUR_DEEPBRAIN_LICENSE", List.of(Map.of("id", "1004", "title", "两只老虎", "url", "http://127.0.0.1:18383/music/1004.mp3")));
        waitFor(() -> got[0] != null);
        assertNull(app.getJL_MusicPlayer());
    }

    @Test
    @Config(application = UnboundApp.class)
    public void speechWithoutAPlayerPausesAndResumes() {
        BaseSpeechAiHandler handler = app.getSpeechAiHandler();
        handler.changeAsrStatus(1); // the recognition starts: playback is paused
        handler.onSpeechStatus(8234, String.valueOf(BaseSpeechAiHandler.ERROR_NOTIFY_ID)); // a spoken error ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(app.getJL_MusicPlayer());
    }
}

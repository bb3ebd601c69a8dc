/*
 * Runs the app's speech stack under Robolectric with NLP platform 1, whose handler is
 * DeepbrainSpeechAiHandler, against CloudStandIn. start() resets the cloud, builds MainActivity,
 * selects the platform and builds the manager. It also registers a proxy listener that stores the
 * first argument of each callback under the callback's name in heard. Tests put the text to be
 * recognized in a system property and run recognition on a zero-filled file. They then poll
 * RecordUtil, the music player, the cloud or heard through waitFor, which advances the main looper
 * while real time passes for worker threads.
 */
package com.jieli.ai.deepbrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.jieli.host.Host;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.Music;
import com.jieli.cloud.CloudStandIn;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jl_aimate.DeepbrainSpeechAiHandler;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.SkillsX5WebFragment;
import com.jieli.speaker.SpeakerStandIn;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Platform 1: the deepbrain stack as MainApplication builds it, with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeepbrainSpeechTest {
    /**
     * The device key that cloud.deny and cloud.isBound are called with.
     */
    private static final String DEVICE = "YOUR_DEEPBRAIN_LICENSE";
    /**
     * Holds the last first argument per callback name. It is filled from whichever thread calls
     * the listener, so the map is concurrent.
     */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();
    private CloudStandIn cloud;
    private MainApplication app;
    private MainActivity main;
    private SpeechAiManager manager;
    private File audio;

    /** The app when its media player service cannot be bound. */
    public static class UnboundApp extends MainApplication {
        @Override
        public void onCreate() {
            // Declared before super.onCreate, so the binding attempted during app creation already
            // fails and getJL_MusicPlayer stays null.
            shadowOf(this).declareComponentUnbindable(new ComponentName(this, JL_MediaPlayerService.class));
            super.onCreate();
        }
    }

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        // Tests compare cloud.asks() against their own requests only, so the cloud is reset for
        // each test.
        cloud.reset();
        // MPush callbacks are static, so those registered by an earlier test are cleared first.
        MPushReceiver.cleanMPushCallback();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup before the application is read.
        shadowOf(Looper.getMainLooper()).idle();
        app = MainApplication.getApplication();
        // App parameters must be enabled and the platform set before initSpeechAiManager, so the
        // manager built is the deepbrain one, as the assertion checks.
        ParamSettings.getInstance().setEnableAppParam(true);
        ParamSettings.getInstance().setNlpPlatform(1);
        app.initSpeechAiManager("");
        assertTrue(app.getSpeechAiHandler() instanceof DeepbrainSpeechAiHandler);
        manager = (SpeechAiManager) app.getSpeechAiManager();
        manager.registerSpeechAiListener((SpeechAiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SpeechAiListener.class}, (p, m, a) -> {
                    // equals and hashCode are answered so the manager can store and compare the
                    // listener. Calls without arguments are ignored. Every other call records its
                    // first argument.
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("hashCode")) return 0;
                    if (a != null) heard.put(m.getName(), a[0]);
                    return null;
                }));
        audio = File.createTempFile("ask", ".pcm");
        // Recognition takes its text from the property set in ask(), so the file only needs to
        // exist; its bytes are all zero.
        Files.write(audio.toPath(), new byte[6400]);
    }

    @After
    public void release() {
        Host.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 50 ms: about 10 s
        // of looper time and 5 s of real time. The final assertion fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Says text to the speech stack and returns what the robot answers. */
    private String ask(String text) throws Exception {
        System.setProperty("asr.standin.text", text);
        // Only records added after this index count, so answers from earlier asks are skipped.
        int from = RecordUtil.getInstance().getRecords().size();
        app.getSpeechAiHandler().startAsr(audio.getPath());
        String[] said = new String[1];
        waitFor(() -> {
            List<SpeechRecord> records = RecordUtil.getInstance().getRecords();
            for (int j = from; j < records.size() && said[0] == null; j++) {
                // The first new record of type 1 is taken as the answer; once said[0] is set, the
                // scan stops.
                if (records.get(j).getType() == 1) said[0] = records.get(j).getText();
            }
            return said[0] != null;
        });
        return said[0];
    }

    private List<Music> playing() {
        return app.getJL_MusicPlayer().getData();
    }

    @Test
    public void spokenRequestIsAnsweredByTheCloudAndRun() throws Exception {
        assertEquals("为你播放晴天", ask("播放周杰伦的晴天"));
        assertEquals(26, ((SpeechAiResult) heard.get("onSpeechAiResult")).getInstruction().getCode());
        waitFor(() -> playing() != null);
        assertEquals("[晴天, 七里香]", playing().stream().map(Music::getTitle).toList().toString());
        // Exactly one request reached the cloud, carrying the spoken text unchanged.
        assertEquals("[播放周杰伦的晴天]", cloud.asks().toString());
    }

    @Test
    public void speakerTextPullsUpSkillAndPlaysFromTheFirstTrack() throws Exception {
        SpeakerStandIn speaker = SpeakerStandIn.install(app);
        app.connectToBleDevice(speaker.ble);
        // The text is sent only after RCSP reports the speaker as connected.
        waitFor(() -> app.getJl_bluetoothRcsp().getConnectedDevice() != null);
        speaker.sendText("播放小幸运");
        waitFor(() -> playing() != null);
        assertEquals("小幸运", app.getJL_MusicPlayer().getCurrentMusicName());
        // Playback starts at the first item of the list it got.
        assertEquals(playing().get(0), app.getJL_MusicPlayer().getCurrentPlayMusic());
    }

    @Test
    public void skillsPageLoadsHomePageOnceAgainAfterAnErrorAndGoesBack() throws Exception {
        app.connectToBleDevice(SpeakerStandIn.install(app).ble);
        Fragment[] page = new Fragment[1];
        // The lambda assigns page[0] as it tests, so the fragment found on the last successful
        // round is kept for the rest of the test.
        waitFor(() -> (page[0] = main.getSupportFragmentManager().findFragmentByTag("skills")
                .getChildFragmentManager().findFragmentById(R.id.skills_container)) instanceof SkillsX5WebFragment);
        WebView web = page[0].getView().findViewById(R.id.mWebView);
        // Under Robolectric the X5 view wraps a system WebView, whose shadow records loads and
        // back navigation.
        ShadowWebView system = shadowOf((android.webkit.WebView) web.getView());
        String home = ((SpeechAiManager) app.getSpeechAiManager()).getSkillHomePage();
        assertEquals(home, system.getLastLoadedUrl());
        web.loadUrl("about:blank");
        // Becoming visible again after a normal load keeps the current page instead of going home.
        page[0].setUserVisibleHint(true);
        assertEquals("about:blank", system.getLastLoadedUrl());
        web.getWebViewClient().onPageStarted(web, home, null);
        web.getWebViewClient().onReceivedError(web, -2, "offline", home);
        // After a load error on the home page, becoming visible reloads the home page.
        page[0].setUserVisibleHint(true);
        assertEquals(home, system.getLastLoadedUrl());
        system.setCanGoBack(true);
        // With history present, back goes back in the page and the activity stays open.
        main.onBackPressed();
        assertEquals(1, system.getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wakeUpIsAnsweredWithTheReplyTone() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        app.getSpeechAiHandler().onWakeUpSuccess("小智");
        waitFor(() -> played.get() > 0);
        // Waits for every PlayAudio thread to end, so the second wake-up does not overlap the
        // first. If the first tone wrote N bytes, the total must then reach 2N.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "PlayAudio".equals(t.getName())));
        int once = played.get();
        app.getSpeechAiHandler().onWakeUpSuccess("小智");
        waitFor(() -> played.get() == 2 * once);
    }

    @Test
    public void navigationIsAnsweredLocallyOnlyWhenEnabled() throws Exception {
        manager.setNaviEnable(true);
        assertEquals("好的！导航到珠海", ask("导航到珠海"));
        // With navigation enabled, the reply is made locally and nothing reaches the cloud.
        // Disabled, the same reply comes back, but the text goes to the cloud.
        assertTrue(cloud.asks().isEmpty());
        manager.setNaviEnable(false);
        assertEquals("好的！导航到珠海", ask("导航到珠海"));
        assertEquals("[导航到珠海]", cloud.asks().toString());
    }

    @Test
    public void quickAnswerAfterAnEndedRequestGetsNoSlowNetworkHint() throws Exception {
        assertEquals("好的，已暂停", ask("暂停"));
        Thread.sleep(5100); // NetWorkSmoothCheckUtil reads the real clock; past its 5 s the old start would count
        manager.setNaviEnable(true);
        assertEquals("好的！导航到珠海", ask("导航到珠海"));
    }

    @Test
    public void cloudStatusIsMappedToErrors() throws Exception {
        manager.requestNlp("");
        waitFor(() -> heard.containsKey("onAsrFinishError"));
        assertEquals(0xee36, ((AISpeechError) heard.get("onAsrFinishError")).getErrorCode());
        cloud.deny(DEVICE);
        // heard keeps only the latest error, so the next assertion sees the one caused by the
        // denial.
        assertEquals("设备没有使用权限", ask("下一首"));
        assertEquals(0x920, ((AISpeechError) heard.get("onAsrFinishError")).getErrorCode());
    }

    @Test
    public void textWithoutCommandDataIsNotUnderstood() throws Exception {
        assertEquals("皮皮不理解你的话", ask("今天天气怎么样"));
        // Result 0 while the robot still speaks a not-understood line.
        assertEquals(0, ((SpeechAiResult) heard.get("onSpeechAiResult")).getResult());
    }

    @Test
    public void silentRecognitionTimesOut() throws Exception {
        manager.setTimeout(1000);
        manager.startAsr("stream");
        // At 999 ms of looper time the 1000 ms timeout has not fired; the error must come only
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(heard.containsKey("onAsrFinishError"));
        waitFor(() -> heard.containsKey("onAsrFinishError"));
        assertEquals(0xFFFF, ((AISpeechError) heard.get("onAsrFinishError")).getErrorCode());
    }

    @Test
    public void pushedPlaylistPlaysAndReachesRegisteredCallbacksOnly() throws Exception {
        List<?>[] got = new List<?>[2];
        MPushCallback kept = new MPushCallback() {
            public void onMusicPush(List<JL_Music> list) { got[0] = list; }
        };
        MPushCallback dropped = new MPushCallback() {
            public void onMusicPush(List<JL_Music> list) { got[1] = list; }
        };
        manager.registerMPushCallback(kept);
        manager.registerMPushCallback(dropped);
        // Only kept stays registered, so got[1] must stay null after the push.
        manager.unregisterMPushCallback(dropped);
        // The playlist is pushed only after the cloud reports the device as bound.
        waitFor(() -> cloud.isBound(DEVICE));
        cloud.pushPlaylist(DEVICE, List.of(Map.of("id", "1004", "title", "两只老虎", "url", "http://127.0.0.1:18383/music/1004.mp3")));
        waitFor(() -> playing() != null);
        assertEquals("两只老虎", app.getJL_MusicPlayer().getCurrentMusicName());
        assertEquals("两只老虎", ((JL_Music) got[0].get(0)).getTitle());
        assertEquals(null, got[1]);
    }

    @Test
    @Config(application = UnboundApp.class)
    public void pushWithoutAPlayerIsDropped() throws Exception {
        List<?>[] got = new List<?>[1];
        manager.registerMPushCallback(new MPushCallback() {
            public void onMusicPush(List<JL_Music> list) { got[0] = list; }
        });
        waitFor(() -> cloud.isBound(DEVICE));
        cloud.pushPlaylist(DEVICE, List.of(Map.of("id", "1004", "title", "两只老虎", "url", "http://127.0.0.1:18383/music/1004.mp3")));
        // The callback still receives the list even though no player exists.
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
        // There is no playback to check. The test passes when pausing and resuming with no player
        // throws nothing and the player is still null.
        assertNull(app.getJL_MusicPlayer());
    }
}

package com.jieli.jl_ai_oldtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.jieli.host.Host;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.cloud.CloudStandIn;
import com.jieli.cloud.OldtreeCatalogue;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;
import com.jieli.jl_ai_oldtree.util.DescUtil;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.OldtreeSpeechAiHandler;
import com.jieli.jl_aimate.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** On platform 0 a spoken request goes through the oldtree NLU and is answered and acted on. */
@RunWith(RobolectricTestRunner.class)
public class OldtreeSpeechTest {
    private MainApplication app;
    private File audio;

    @Before
    public void start() throws Exception {
        CloudStandIn.start().addHandler("/oldtree", OldtreeCatalogue.fromRun());
        // The activity is set up first so the application and its services exist before the speech
        // settings are changed.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        app = MainApplication.getApplication();
        // The app's own parameters must be enabled for platform 0 to take effect. Rebuilding the
        // speech manager then makes the oldtree handler the active one, as the next line checks.
        ParamSettings.getInstance().setEnableAppParam(true);
        ParamSettings.getInstance().setNlpPlatform(0);
        app.initSpeechAiManager("");
        assertTrue(app.getSpeechAiHandler() instanceof OldtreeSpeechAiHandler);
        // 6400 bytes of silence serve as the recording; the recognised text comes from the
        // property set in ask.
        audio = File.createTempFile("ask", ".pcm");
        Files.write(audio.toPath(), new byte[6400]);
    }

    @After
    public void stop() {
        Host.stop();
    }

    /** Says text to the speech stack and returns what the robot answers. */
    private String ask(String text) throws Exception {
        System.setProperty("asr.standin.text", text);
        // Records already present are skipped, so only an answer to this request is returned.
        int from = RecordUtil.getInstance().getRecords().size();
        app.getSpeechAiHandler().startAsr(audio.getPath());
        return robotSays(from);
    }

    private String robotSays(int from) throws Exception {
        // Up to 100 rounds, each moving the looper 100 ms and sleeping 20 ms so background replies
        // can arrive. The first type 1 record after from is returned, and a failure is thrown if
        // none appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<SpeechRecord> records = RecordUtil.getInstance().getRecords();
            for (int j = from; j < records.size(); j++) {
                if (records.get(j).getType() == 1) return records.get(j).getText();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void alarmIsAddedListedAndRingsSpoken() throws Exception {
        String answer = ask("30秒后提醒我喝水");
        // The answer holds the month, day and time when the reminder will ring, so only its format
        // is checked.
        assertTrue(answer, answer.matches("好的，小杰将在\\d+月\\d+日\\d\\d:\\d\\d提醒您,喝水"));
        assertTrue(ask("查看我的提醒").startsWith("为你找到以下事务；"));
        AlarmDBManager db = AlarmDBManager.getInstance(app);
        assertEquals("喝水", db.queryAlarmList(0, 0).get(0).getEvent());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        int from = RecordUtil.getInstance().getRecords().size();
        // Firing the scheduled alarm makes the robot say the event text, and the delivered row is
        // deleted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals("喝水", robotSays(from));
        assertTrue(db.queryAlarmList(0, 0).isEmpty());
    }

    @Test
    public void musicRequestPlaysTheCatalogueList() throws Exception {
        assertEquals("好的", ask("播放两只老虎"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list plays once the answer is spoken
        // The catalogue's list for the song, three entries starting with the requested title,
        // replaces the player's data.
        assertEquals("两只老虎", app.getJL_MusicPlayer().getData().get(0).getTitle());
        assertEquals(3, app.getJL_MusicPlayer().getData().size());
    }

    @Test
    public void albumRequestHandsTheAlbumAndPlaysItsFirstTrack() throws Exception {
        Object[] result = new Object[1];
        // The proxy answers equals by identity, keeps the argument of onSpeechAiResult and returns
        // null for every other call.
        app.getSpeechAiManager().registerSpeechAiListener((SpeechAiListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SpeechAiListener.class}, (p, m, a) -> {
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("onSpeechAiResult")) result[0] = a[0];
                    return null;
                }));
        assertEquals("好的", ask("播放经典儿歌"));
        assertTrue(((SpeechAiResult) result[0]).getObject() instanceof JL_Album);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first track of the album starts in the phone player, and the last record carries all
        // three tracks.
        assertEquals("小星星", app.getJL_MusicPlayer().getCurrentMusicName());
        List<SpeechRecord> records = RecordUtil.getInstance().getRecords();
        assertEquals(3, records.get(records.size() - 1).getMusicList().size());
    }

    @Test
    public void phoneNavigationAndMisunderstanding() throws Exception {
        assertEquals("好的，为你拨号给张三", ask("给张三打电话"));
        // instruction 66 reaches the handler after the answer; no speaker allows no call
        assertEquals("设备不支持，拨打电话失败", robotSays(RecordUtil.getInstance().getRecords().size()));
        assertEquals("好的，导航到珠海", ask("导航到珠海"));
        assertEquals("小杰还不理解你说的话喔", ask("播放不存在的歌"));
        DescUtil desc = DescUtil.getInstance();
        // An empty replacement is refused, so the default reply stays in place.
        assertFalse(desc.replaceDesc(DescUtil.DEFAULT_ERR_DESC, ""));
        desc.replaceDesc(DescUtil.DEFAULT_ERR_DESC, "听不懂");
        // DescUtil is shared across tests, so the default reply is restored even if the assertion
        // fails.
        try {
            assertEquals("听不懂", ask("今天天气怎么样"));
        } finally {
            desc.replaceDesc(DescUtil.DEFAULT_ERR_DESC, "小杰还不理解你说的话喔");
        }
    }
}

/*
 * Drives full voice requests under Robolectric against SpeakerStandIn over BLE and against
 * CloudStandIn. start() installs the speaker and replaces the microphone source with a paced byte
 * pattern. connect() builds MainActivity and connects. say() sets the text recognition returns and
 * marks where new records begin, and robot() polls RecordUtil until the expected number of robot
 * lines appears. run() advances the main looper in 50 ms steps, with short real sleeps so worker
 * threads progress.
 */
package com.jieli.ai_commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.host.Host;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.cloud.CloudStandIn;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Voice requests from the speaker (ways 0, 1, 2) and the phone end in the spoken answer and its instruction. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRequestTest {
    private MainApplication app;
    private SpeakerStandIn spk;
    private CloudStandIn cloud;
    private MainActivity activity;
    private File audio;
    /**
     * The RecordUtil record count when say() ran; robot() reads only records from here on.
     */
    private int from;

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        cloud.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        spk = SpeakerStandIn.install(app);
        // the microphone (the phone's, or the speaker's over SCO) gives 20 ms of sound every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Each read sleeps 20 ms of real time and returns at most 320 bytes, however many
                // were asked for.
                SystemClock.sleep(20);
                // Fills the requested range with a repeating byte pattern.
                for (int i = off; i < off + len; i++) b[i] = (byte) (i * 37);
                return Math.min(len, 320);
            }
        });
        audio = File.createTempFile("ask", ".pcm");
        Files.write(audio.toPath(), new byte[3200]);
    }

    @After
    public void stop() {
        Host.stop();
    }

    private void connect() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.connectToBleDevice(spk.ble);
        // Gives the connection 2 s of looper time to complete.
        run(2000);
    }

    private static void run(int millis) throws InterruptedException {
        // millis / 50 steps of 50 ms looper time and 5 ms real sleep each. run(2000) is 40 steps;
        // run(120) rounds down to 2 steps, 100 ms.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private void say(String text) {
        // null removes the property; recognitionErrorsAreSpoken uses this for the not-heard cases.
        if (text == null) System.clearProperty("asr.standin.text");
        else System.setProperty("asr.standin.text", text);
        from = RecordUtil.getInstance().getRecords().size();
    }

    /** What the robot recorded since say(), once it has said count things (or after 10 s). */
    private String robot(int count) throws InterruptedException {
        String said = "";
        // Up to 100 polls of 100 ms looper time. The text is rebuilt from scratch each time,
        // joining records of any type but 0 with "|", e.g. "a|b" for two lines. robot(0) returns
        // after the first poll.
        for (int t = 0; t < 100; t++) {
            run(100);
            List<SpeechRecord> records = RecordUtil.getInstance().getRecords();
            said = "";
            int n = 0;
            for (SpeechRecord r : records.subList(from, records.size())) {
                if (r.getType() != 0) said += (n++ == 0 ? "" : "|") + r.getText();
            }
            if (n >= count) return said;
        }
        return said;
    }

    /** The phone's request as MainActivity's onRecordEnd makes it. */
    private void ask(String text) {
        say(text);
        ISpeechAiFunc manager = app.getSpeechAiManager();
        manager.cancelAsr();
        manager.startAsr(audio.getPath());
        // staleResultIsDropped shows that a result is dropped once a later path is queued, so ask
        // queues its own path as the newest.
        AsrQueue.getInstance().put(audio.getPath());
    }

    @Test
    public void scoInput() throws Exception {
        connect();
        say("打开微信");
        spk.startInput(0, 0);
        // SCO must be on while input way 0 is running, and off again once the answer is spoken.
        run(600);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(am.isBluetoothScoOn());
        spk.endInput();
        assertEquals("好的，正在打开微信|微信打开失败", robot(2));
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void speexFileInput() throws Exception {
        connect();
        say("播放晴天");
        spk.startInput(1, 0);
        spk.sendTone(600);
        spk.endInput();
        assertEquals("为你播放晴天", robot(1));
        run(1500);
        // After the answer, a further 1.5 s lets the playlist load.
        assertEquals("晴天", app.getJL_MusicPlayer().getData().get(0).getTitle());
    }

    @Test
    public void shortStartCommandStartsInput() throws Exception {
        connect();
        say("播放晴天");
        // Feeds a two-byte command straight into AiRcspManager instead of startInput; the same
        // tone and end of input follow.
        AiRcspManager.getInstance().parseCmd(new byte[]{(byte) 0xA0, 1});
        spk.sendTone(600);
        spk.endInput();
        assertEquals("为你播放晴天", robot(1));
    }

    @Test
    public void speexFileInputCancelled() throws Exception {
        connect();
        say("播放晴天");
        spk.startInput(1, 0);
        spk.sendTone(600);
        spk.cancelInput();
        run(2000);
        // A cancelled input adds no record at all, not even an error line.
        assertEquals(from, RecordUtil.getInstance().getRecords().size());
    }

    @Test
    public void speexStreamInput() throws Exception {
        connect();
        say("下一首");
        spk.startInput(2, 0);
        spk.sendTone(600);
        // robot(2) is called twice; the first result is only the failure message, and the second
        // is the one checked.
        assertTrue(robot(2), robot(2).startsWith("好的，下一首|播放歌曲:"));
    }

    @Test
    public void phoneButtonInput() throws Exception {
        connect();
        say("打电话给10086");
        View button = activity.findViewById(R.id.bottom_center);
        long t = SystemClock.uptimeMillis();
        // Held for 1200 ms of looper time so the press counts as long, then released at t + 1200.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run(1200);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("好的，正在打电话给10086", robot(1));
        run(1000);
        // The call instruction reaches the speaker with the spoken number.
        assertEquals("10086", spk.calledNumber);
    }

    @Test
    public void readOutIsSpokenOnceWithTheLogo() throws Exception {
        connect();
        ask("读一首李白的诗");
        assertEquals("静夜思|床前明月光，疑是地上霜。举头望明月，低头思故乡。", robot(2));
        run(1000);
        // Checked again a second later: the readout is not repeated, and the last line shows the
        // logo.
        assertEquals("静夜思|床前明月光，疑是地上霜。举头望明月，低头思故乡。", robot(2));
        List<SpeechRecord> records = RecordUtil.getInstance().getRecords();
        assertTrue(records.get(records.size() - 1).isShowLogo());
    }

    @Test
    public void clipRequestPlaysTheClip() throws Exception {
        connect();
        String url = "http://127.0.0.1:18383/clip/3001.mp3";
        // Registers a 3000 ms duration with no preparation delay for the clip URL, which
        // ShadowMediaPlayer needs before that source can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer[] clip = new ShadowMediaPlayer[1];
        // Captures the shadow of each player the app creates; the last one created is checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> clip[0] = shadow);
        ask("学猫叫");
        assertEquals("请听猫叫", robot(1));
        run(500);
        assertEquals(DataSource.toDataSource(url), clip[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, clip[0].getState());
    }

    @Test
    public void recognitionErrorsAreSpoken() throws Exception {
        connect();
        ask(null);
        assertEquals("对不起，皮皮听不清楚你说什么", robot(1));
        cloud.deny(SpeakerStandIn.LICENCE);
        ask("下一首");
        assertEquals("设备没有使用权限", robot(1));
        // With no active network, the same empty recognition gets the network line instead of the
        // not-heard line.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ask(null);
        assertEquals("网络好像出了点问题，请检测网络", robot(1));
    }

    @Test
    public void answerWithoutTextStillRunsItsInstruction() throws Exception {
        connect();
        SpeechAiResult result = new SpeechAiResult();
        result.setResult(1);
        result.setMessage("");
        Instruction call = new Instruction(66);
        call.setObject("10086");
        result.setInstruction(call);
        // The result is built by hand with an empty message and given straight to the handler; the
        // call must still go out.
        app.getSpeechAiHandler().onSpeechAiResult(result);
        run(1000);
        assertEquals("10086", spk.calledNumber);
    }

    @Test
    public void staleResultIsDropped() throws Exception {
        connect();
        ask("下一首");
        // A later path in the queue makes the answer to 下一首 stale, so nothing is spoken for it.
        AsrQueue.getInstance().put("a later recording");
        run(2000);
        assertEquals("", robot(0));
        say("暂停");
        // A direct startAsr afterwards is answered normally.
        app.getSpeechAiManager().startAsr(audio.getPath());
        assertEquals("好的，已暂停", robot(1));
    }

    @Test
    public void tfModeOnPauseResumeAndAlarm() throws Exception {
        // Set before connect, so the speaker is in music mode when the app connects.
        spk.mode = SpeakerStandIn.MUSIC;
        connect();
        say("导航到珠海");
        spk.startInput(2, 0);
        run(100);
        assertTrue(BaseSpeechAiHandler.isTfMode());
        spk.sendTone(600);
        assertEquals("好的！导航到珠海", robot(1));
        run(1000);
        // TF mode is set while input runs and cleared about a second after the answer is spoken.
        assertFalse(BaseSpeechAiHandler.isTfMode());

        app.getSpeechAiHandler().pauseAudioPlay();
        say("");
        Bundle alarm = new Bundle();
        alarm.putString("alarm_event_text", "喝水");
        // The alarm arrives while playback is paused; its text is spoken, and TF mode is entered
        // again.
        app.sendBroadcast(new Intent("ai_speech_cmd_alarm_task_notify").putExtra("alarm_data", alarm));
        assertEquals("喝水", robot(1));
        assertTrue(BaseSpeechAiHandler.isTfMode());
        run(1500);
        // spoken once the speaker echoed 0x98; the end of that speech resumes (leaves TF mode)
        assertEquals(1, spk.count(0x98));
        // The alarm text is cleared once it has been spoken.
        assertEquals("", app.getSpeechAiHandler().current_alamr_text);
        assertFalse(BaseSpeechAiHandler.isTfMode());
    }
}

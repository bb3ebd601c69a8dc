/*
 * Checks the app's phone music player, its short-clip player and WAV playback on Robolectric's
 * paused main looper, where queued work runs only when a test idles the looper. Shadow
 * MediaPlayers get a duration for each URL, so completion can be reached by moving the looper
 * clock forward. The bound-player tests register a callback that appends each play, pause, change
 * and completion to the events list in order, then drive the player directly or through the
 * PlayControlImpl singleton. The WAV test builds a header and six PCM bytes by hand and reads back
 * what the shadow AudioTrack received.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.component.audio.PlayAudio;
import com.jieli.component.audio.ShortAudioPlayer;
import com.jieli.jl_aimate.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bound phone player under PlayControlImpl; short clips; the wake-up WAV. */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayerTest {
    /**
     * Filled in call order by the callback registered in boundPlayer, so assertions compare the
     * exact sequence of player events.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Runs every task already due on the main looper without moving its clock forward, so timed
     * events such as track completion stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Music music(String title) {
        Music m = new Music();
        m.setTitle(title);
        m.setUrl("http://127.0.0.1:18383/" + title + ".mp3");
        // The shadow player needs a MediaInfo for each data source, here 1000 ms long with no
        // preparation delay, so the 1100 ms idle below carries a track past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return m;
    }

    /** The player the app got once the media service bound. */
    private JL_MediaPlayer boundPlayer() {
        // The media service binding is delivered through the main looper, so it is idled before
        // the application is asked for the player.
        idle();
        JL_MediaPlayer player = MainApplication.getApplication().getJL_MusicPlayer();
        player.registerMusicPlayerCallback(new JL_MediaPlayerCallback() {
            public void onMusicPlay() { events.add("play"); }
            public void onMusicPause() { events.add("pause"); }
            public void onMusicChanged(Music m) { events.add(m.getTitle()); }
            public void onMusicCompletion() { events.add("done"); }
        });
        return player;
    }

    @Test
    public void playControlFollowsTheModeOverTheBoundPhonePlayer() {
        JL_MediaPlayer player = boundPlayer();
        List<Music> list = Arrays.asList(music("a"), music("b"), music("c"));
        PlayControlImpl control = PlayControlImpl.getInstance();
        // With false, control calls reach the phone player, as the pause below shows; the true
        // case at the end of the test does not reach it.
        control.updateMode(false);
        player.setData(list);
        assertSame(list, player.getData());
        player.play(1);
        idle();
        assertTrue(control.isPlay());
        // 1100 ms is past the 1000 ms duration of "b", so the player completes it and moves on to
        // "c".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("c", player.getCurrentMusicName());
        control.pause();
        assertFalse(player.isPlaying());
        control.play();
        control.playNext();
        idle();
        // Traced: play(1) gives b, play; completion gives done, c, play; control.pause gives
        // pause; control.play gives play; playNext from the last item wraps to a, play.
        assertEquals(Arrays.asList("b", "play", "done", "c", "play", "pause", "play", "a", "play"), events);
        // After switching mode the control no longer pauses the phone player, yet it reports
        // itself as not playing.
        control.updateMode(true);
        control.pause();
        assertTrue(player.isPlaying());
        assertFalse(control.isPlay());
    }

    @Test
    public void phoneTrackTimeTicksWhileThePagePlaysIt() {
        JL_MediaPlayer player = boundPlayer();
        int[] time = new int[2];
        PlayControlImpl control = PlayControlImpl.getInstance();
        // The proxy answers equals by identity, which registering a listener may rely on, records
        // the duration and position callbacks, and returns null for every other call.
        control.registerPlayControlListener((PlayControlCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayControlCallback.class}, (p, m, a) -> {
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("onDurationTimeChange")) time[0] = (int) a[0];
                    if (m.getName().equals("onCurrentTimeChange")) time[1] = (int) a[0];
                    return null;
                }));
        control.onStart();
        control.updateMode(false);
        Music song = music("song");
        // Replaces the 1000 ms info that music() registered, so the track lasts 30000 ms and
        // cannot end during the 2500 ms idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        player.setData(Arrays.asList(song));
        player.play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The duration arrives as 30000, while the position after 2500 ms is 2000, so the position
        // is reported in steps rather than at each moment.
        assertArrayEquals(new int[]{30000, 2000}, time);
    }

    @Test
    public void shortClipStopsWhenAllPlayersPause() {
        JL_MediaPlayer player = boundPlayer();
        ShadowMediaPlayer[] clip = new ShadowMediaPlayer[1];
        // Keeps the shadow of the MediaPlayer that ShortAudioPlayer creates, so the test can read
        // its state afterwards.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> clip[0] = shadow);
        ShortAudioPlayer.getInstance().play(music("clip").getUrl());
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, clip[0].getState());
        player.pauseAllMusicPlayer();
        // END means the clip's MediaPlayer was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, clip[0].getState());
    }

    @Test
    public void wavIsPlayedInItsOwnFormatWithoutTheHeader() {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        ByteBuffer wav = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header: chunk size 42 is 50 - 8, PCM format, one channel, 8000 Hz, byte
        // rate 16000 = 8000 × 1 channel × 2 bytes, block align 2, 16 bits, then a data chunk of 6
        // bytes.
        wav.put("RIFF".getBytes()).putInt(42).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(6).put(pcm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] rate = new int[1];
        // Every buffer written to a shadow AudioTrack is appended to out, together with the sample
        // rate of the track's format.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            out.write(data, 0, data.length);
            rate[0] = format.getSampleRate();
        });
        boolean[] done = new boolean[1];
        // run is called on the test thread, so playback and the completion callback have finished
        // when it returns.
        new PlayAudio(wav.array(), () -> done[0] = true).run();
        // Only the six PCM bytes arrive, so the 44 header bytes were not written to the track.
        assertArrayEquals(pcm, out.toByteArray());
        assertEquals(8000, rate[0]);
        assertTrue(done[0]);
    }
}

/*
 * Stand-in for the cloud speech recognisers (Baidu, iFly): a plain stand-in of the cloud speech
 * engine. It recognises nothing. It takes the audio (a file path, or "stream" followed by
 * writeAudioData), reports begin, volume and end on the main thread, and as its result the
 * utterance held by the System property "asr.standin.text", or onError when none is set.
 */
package com.jieli.jlAI.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.asr.AsrCallback;
import com.jieli.jlAI.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class StandInAsr implements AsrAction {
    private static final String PROP_TEXT = "asr.standin.text";
    private static final String STREAM = "stream";
    private static final int ERROR_NO_AUDIO = 2;
    private static final int ERROR_NO_MATCH = 7;
    /** a stream ends after this long without audio, or after NO_SPEECH_MS when none came */
    private static final long END_GAP_MS = 600;
    private static final long NO_SPEECH_MS = 5000;

    private final String engine;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AsrCallback callback;
    private int session;
    private boolean active;
    private boolean stream;
    private long heard;

    protected StandInAsr(String engine) {
        this.engine = engine;
    }

    @Override
    public void setAsrCallback(AsrCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init() {
    }

    @Override
    public synchronized void startAsr(String param) {
        final int id = ++session;
        active = true;
        heard = 0;
        stream = STREAM.equals(param);
        Debug.i(engine, "startAsr " + param);
        post(id, () -> callback.onBeginOfAsr());
        if (stream) {
            scheduleEnd(id, NO_SPEECH_MS);
            return;
        }
        byte[] audio = read(param);
        if (audio != null) {
            for (int i = 0; i < audio.length; i += 3200) {
                hear(id, Arrays.copyOfRange(audio, i, Math.min(audio.length, i + 3200)));
            }
        }
        main.post(() -> finish(id));
    }

    @Override
    public synchronized void writeAudioData(byte[] data) {
        if (!active || !stream || data == null || data.length == 0) return;
        hear(session, data);
        scheduleEnd(session, END_GAP_MS);
    }

    @Override
    public synchronized void cancelAsr() {
        if (!active) return;
        active = false;
        session++;
        main.removeCallbacksAndMessages(this);
        main.post(() -> callback.onCancelOfAsr());
    }

    @Override
    public synchronized void stopAsr() {
        if (active && stream) scheduleEnd(session, 0);
    }

    @Override
    public synchronized void release() {
        active = false;
        session++;
        main.removeCallbacksAndMessages(null);
    }

    private void hear(int id, byte[] pcm) {
        heard += pcm.length;
        final int volume = volumeOf(pcm);
        post(id, () -> callback.onVolumeChanged(volume, pcm));
    }

    private void scheduleEnd(int id, long delay) {
        main.removeCallbacksAndMessages(this);
        main.postAtTime(() -> finish(id), this, SystemClock.uptimeMillis() + delay);
    }

    private void finish(int id) {
        long got;
        synchronized (this) {
            if (id != session || !active || callback == null) return;
            active = false;
            main.removeCallbacksAndMessages(this);
            got = heard;
        }
        callback.onEndOfAsr();
        String text = System.getProperty(PROP_TEXT);
        if (got == 0) {
            callback.onError(ERROR_NO_AUDIO, "没有收到语音");
        } else if (TextUtils.isEmpty(text)) {
            callback.onError(ERROR_NO_MATCH, "没有识别到内容");
        } else {
            callback.onResult(text);
        }
    }

    private void post(int id, Runnable r) {
        main.post(() -> {
            boolean current;
            synchronized (StandInAsr.this) {
                current = id == session;
            }
            if (current && callback != null) r.run();
        });
    }

    /** level 0..100 from the RMS of 16-bit little-endian PCM */
    private static int volumeOf(byte[] pcm) {
        long sum = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (long) s * s;
        }
        return n == 0 ? 0 : (int) Math.min(100, Math.sqrt((double) sum / n) * 100 / 8192);
    }

    private static byte[] read(String path) {
        if (TextUtils.isEmpty(path)) return null;
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            Debug.e("StandInAsr", "read " + path + ": " + e);
            return null;
        }
    }
}

/*
 * Stand-in for the cloud speech synthesisers (Baidu, iFly): a plain stand-in of the cloud speech
 * engine. It makes no sound. Each speak is queued and reports begin, progress and completion for
 * its id on the main thread, taking a time that grows with the text; stopTts ends the current one
 * (completion) and drops the queue; an empty text reports onSpeakError.
 */
package com.jieli.jlAI.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.interfaces.tts.TtsCallback;
import com.jieli.jlAI.util.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class StandInTts implements TtsAction {
    private static final int ERROR_EMPTY_TEXT = 1;
    private static final int ERROR_NO_SYNTHESIS = 2;
    private static final long MS_PER_CHAR = 40;
    private static final long MIN_MS = 200;
    private static final int STEPS = 4;

    /** engine parameters, a plain map */
    public static class Params implements Config {
        private final Map<String, Object> map = new HashMap<>();

        @Override
        public void setParam(String key, Object value) {
            map.put(key, value);
        }

        @Override
        public Object getParam(String key) {
            return map.get(key);
        }
    }

    private final String engine;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedList<String[]> queue = new LinkedList<>();
    private TtsCallback callback;
    private Config params = new Params();
    private String[] current;
    private int step;
    private boolean paused;

    protected StandInTts(String engine) {
        this.engine = engine;
    }

    @Override
    public void setTtsCallback(TtsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setParams(Config config) {
        params = config;
    }

    @Override
    public void init() {
    }

    @Override
    public void speak(String text, String id) {
        main.post(() -> {
            if (TextUtils.isEmpty(text)) {
                callback.onSpeakError(id, ERROR_EMPTY_TEXT, "合成文本为空");
                return;
            }
            queue.add(new String[]{id, text});
            if (current == null) next();
        });
    }

    @Override
    public void synthesize(String text, String id, String savePath) {
        // Both text and savePath are ignored, so no file is written and every call reports
        // onSynthesizeError, unlike a real cloud synthesiser, which produces audio for the text.
        main.post(() -> callback.onSynthesizeError(id, ERROR_NO_SYNTHESIS, "stand-in makes no audio"));
    }

    @Override
    public void pauseTts() {
        main.post(() -> {
            if (current == null || paused) return;
            paused = true;
            main.removeCallbacks(tick);
            callback.onSpeakPaused(current[0]);
        });
    }

    @Override
    public void resumeTts() {
        main.post(() -> {
            if (current == null || !paused) return;
            paused = false;
            callback.onSpeakResumed(current[0]);
            main.postDelayed(tick, stepMs());
        });
    }

    @Override
    public void stopTts() {
        main.post(() -> {
            queue.clear();
            if (current == null) return;
            String id = current[0];
            end();
            callback.onSpeakCompleted(id);
        });
    }

    @Override
    public void release() {
        main.removeCallbacksAndMessages(null);
        queue.clear();
        current = null;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (current == null) return;
            String id = current[0];
            step++;
            callback.onSpeakProgress(id, step * 100 / STEPS);
            if (step < STEPS) {
                main.postDelayed(this, stepMs());
            } else {
                end();
                callback.onSpeakCompleted(id);
                next();
            }
        }
    };

    private void next() {
        if (current != null || queue.isEmpty()) return;
        current = queue.poll();
        step = 0;
        Debug.i(engine, "speak " + current[0] + " (" + params.getParam(voiceKey()) + "): " + current[1]);
        callback.onSpeakBegin(current[0]);
        main.postDelayed(tick, stepMs());
    }

    private void end() {
        main.removeCallbacks(tick);
        current = null;
        paused = false;
    }

    private long stepMs() {
        return Math.max(MIN_MS, current[1].length() * MS_PER_CHAR) / STEPS;
    }

    /** the parameter naming the voice */
    protected String voiceKey() {
        return "voice_name";
    }
}

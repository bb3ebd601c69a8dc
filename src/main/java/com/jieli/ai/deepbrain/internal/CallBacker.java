/*
 * Fans out every SpeechAiListener callback it receives to all registered listeners. Each event is
 * posted to the main looper, so listeners run on the main thread whatever thread raised it. Each
 * override wraps its call in an Event lambda and hands it to dispatch. Listeners may register and
 * unregister from any thread while a dispatch is iterating.
 */
package com.jieli.ai.deepbrain.internal;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.SpeechAiListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把语音回调分发给所有注册的监听者，在主线程回调
 */
public class CallBacker implements SpeechAiListener {

    /**
     * Holds one pending callback and replays it against each listener, so every override shares
     * the single dispatch path.
     */
    private interface Event {
        void send(SpeechAiListener listener);
    }

    /**
     * Copy-on-write, so a listener that unregisters itself inside a callback does not disturb the
     * loop in progress.
     */
    private final List<SpeechAiListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper explicitly, so this object can be constructed on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean registerSpeechAiListener(SpeechAiListener listener) {
        // Returns false for null or an already registered listener, so each listener receives each
        // event once.
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean unregisterSpeechAiListener(SpeechAiListener listener) {
        return listeners.remove(listener);
    }

    /**
     * The list is read when the posted runnable runs, not when the event is raised, so a listener
     * registered in between still gets the event. Events reach listeners in the order they were
     * posted.
     */
    private void dispatch(Event event) {
        mainHandler.post(() -> {
            for (SpeechAiListener listener : listeners) {
                event.send(listener);
            }
        });
    }

    @Override
    public void changeAsrStatus(int status) {
        dispatch(l -> l.changeAsrStatus(status));
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {
        // The array is passed by reference and read later on the main thread, so listeners see its
        // contents as they are at that point.
        dispatch(l -> l.onAsrAudio(data, offset, length));
    }

    @Override
    public void onAsrVolume(int volume, int level) {
        dispatch(l -> l.onAsrVolume(volume, level));
    }

    @Override
    public void onAsrFinishError(AISpeechError error) {
        dispatch(l -> l.onAsrFinishError(error));
    }

    @Override
    public void onAsrResult(String text) {
        dispatch(l -> l.onAsrResult(text));
    }

    @Override
    public void handlerNluResult(NluResult nluResult) {
        dispatch(l -> l.handlerNluResult(nluResult));
    }

    @Override
    public void onSpeechAiResult(SpeechAiResult result) {
        dispatch(l -> l.onSpeechAiResult(result));
    }

    @Override
    public void onWakeUpSuccess(String wakeupWord) {
        dispatch(l -> l.onWakeUpSuccess(wakeupWord));
    }

    @Override
    public void onWakeUpError(AISpeechError error) {
        dispatch(l -> l.onWakeUpError(error));
    }

    @Override
    public void onWakeUpStop() {
        dispatch(l -> l.onWakeUpStop());
    }

    @Override
    public void onWakeUpAudio(byte[] data, int offset, int length) {
        dispatch(l -> l.onWakeUpAudio(data, offset, length));
    }

    @Override
    public void onSpeechStatus(int status, String speakId) {
        dispatch(l -> l.onSpeechStatus(status, speakId));
    }

    @Override
    public void onSpeechProgress(String speakId, int progress) {
        dispatch(l -> l.onSpeechProgress(speakId, progress));
    }

    @Override
    public void onSpeechError(String speakId, AISpeechError error) {
        dispatch(l -> l.onSpeechError(speakId, error));
    }

    @Override
    public void onSynthesizeStatus(int status, String speakId) {
        dispatch(l -> l.onSynthesizeStatus(status, speakId));
    }

    @Override
    public void onSynthesizeProgress(String speakId, byte[] data, int progress) {
        dispatch(l -> l.onSynthesizeProgress(speakId, data, progress));
    }
}

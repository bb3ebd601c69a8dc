/*
 * Receives events from an ISpeechAiFunc: recognition status, audio, volume, text and errors,
 * semantic results, wake-up events, and playback and synthesis status and progress.
 */
package com.jieli.jlAI.interfaces;

import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;

/**
 * 语音AI回调
 */
public interface SpeechAiListener {
    /**
     * In SpeechAiManager the status values sent are 1, 3, 6, 10 and 13.
     */
    void changeAsrStatus(int status);

    void onAsrAudio(byte[] data, int offset, int length);

    void onAsrVolume(int volume, int level);

    void onAsrFinishError(AISpeechError error);

    void onAsrResult(String text);

    void handlerNluResult(NluResult nluResult);

    void onSpeechAiResult(SpeechAiResult result);

    void onWakeUpSuccess(String wakeupWord);

    void onWakeUpError(AISpeechError error);

    void onWakeUpStop();

    void onWakeUpAudio(byte[] data, int offset, int length);

    /**
     * SpeechAiManager sends 8233 when playback begins and 8234 when it completes, with the id
     * reported by the TTS engine.
     */
    void onSpeechStatus(int status, String speakId);

    void onSpeechProgress(String speakId, int progress);

    void onSpeechError(String speakId, AISpeechError error);

    void onSynthesizeStatus(int status, String speakId);

    void onSynthesizeProgress(String speakId, byte[] data, int progress);
}

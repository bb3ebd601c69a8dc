/*
 * Recognition engine; SpeechAiManager sets its callback and calls init once, then drives sessions
 * with the other methods.
 */
package com.jieli.jlAI.interfaces.asr;

/**
 * 语音识别引擎
 */
public interface AsrAction {
    void setAsrCallback(AsrCallback callback);

    void init();

    void startAsr(String asrParam);

    void writeAudioData(byte[] data);

    void cancelAsr();

    void stopAsr();

    void release();
}

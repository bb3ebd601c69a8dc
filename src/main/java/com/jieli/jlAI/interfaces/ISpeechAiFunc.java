/*
 * Front-end contract for a speech AI engine. Listeners are registered to receive events,
 * recognition is driven by startAsr, writeData, stopAsr and cancelAsr, speech output is requested
 * with speak or synthesize, and release ends it.
 */
package com.jieli.jlAI.interfaces;

/**
 * 语音AI功能接口：唤醒、识别、播报
 */
public interface ISpeechAiFunc {
    boolean registerSpeechAiListener(SpeechAiListener speechAiListener);

    boolean unregisterSpeechAiListener(SpeechAiListener speechAiListener);

    void startWakeup();

    void stopWakeup();

    void startAsr(String asrParam);

    void writeData(byte[] audioData);

    void cancelAsr();

    void stopAsr();

    void speak(String playContent, String tag);

    void synthesize(String synthesizeText, String tag);

    void pauseTts();

    void stopTts();

    void resumeTts();

    void release();
}

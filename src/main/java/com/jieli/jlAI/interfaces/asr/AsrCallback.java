/*
 * Recognition engine events; SpeechAiManager forwards them to listeners on the main thread, and
 * onResult also starts a semantic request.
 */
package com.jieli.jlAI.interfaces.asr;

public interface AsrCallback {
    void onVolumeChanged(int volume, byte[] result);

    void onBeginOfAsr();

    void onEndOfAsr();

    void onResult(String result);

    void onError(int errorCode, String errorMsg);

    void onCancelOfAsr();

    void onStopOfAsr();
}

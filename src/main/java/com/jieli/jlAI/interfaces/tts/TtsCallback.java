/*
 * Synthesis engine events, keyed by the id given to speak or synthesize. SpeechAiManager maps
 * playback begin and completion to status codes 8233 and 8234, and synthesis completion to 8001.
 */
package com.jieli.jlAI.interfaces.tts;

public interface TtsCallback {
    void onSpeakBegin(String id);

    void onSpeakProgress(String audioId, int percent);

    void onSpeakPaused(String id);

    void onSpeakResumed(String id);

    void onSpeakCompleted(String id);

    void onSpeakError(String id, int code, String message);

    void onSynthesizeCompleted(String id, String path);

    void onSynthesizeError(String id, int code, String message);
}

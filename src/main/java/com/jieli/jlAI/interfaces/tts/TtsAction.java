/*
 * Speech synthesis engine. speak plays text, synthesize takes a file path (SpeechAiManager passes
 * a .pcm file in the cache directory), and id tags each request.
 */
package com.jieli.jlAI.interfaces.tts;

import com.jieli.jlAI.interfaces.Config;

/**
 * 语音合成引擎
 */
public interface TtsAction {
    void setTtsCallback(TtsCallback callback);

    void setParams(Config config);

    void init();

    void speak(String text, String id);

    void synthesize(String text, String id, String savePath);

    void pauseTts();

    void stopTts();

    void resumeTts();

    void release();
}

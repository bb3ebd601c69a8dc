/*
 * A singleton over one SharedPreferences file, with nothing cached in fields. Every getter and
 * setter reopens the file through ContextUtil, so ContextUtil.setContext must run before any call.
 * Setters use apply, which updates the in-memory values at once and writes to disk in the
 * background, so a get right after a set already sees the new value.
 */
package com.jieli.ai_commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 参数设置（保存在 SharedPreferences）。
 * enableAppParam 为 false 时使用设备同步过来的配置，为 true 时使用这里的设置：
 * asrAndTtsPlatform 0 百度、其它 讯飞；nlpPlatform 0 oldtree、1 deepbrain；ttsType 发音人序号；
 * playStream 语音流输入时是否保存解码后的音频。
 */
public class ParamSettings {
    private static final String PREFS = "param_settings";
    private static final String KEY_ENABLE_APP_PARAM = "enable_app_param";
    private static final String KEY_ASR_TTS_PLATFORM = "asr_tts_platform";
    private static final String KEY_TTS_TYPE = "tts_type";
    private static final String KEY_NLP_PLATFORM = "nlp_platform";
    private static final String KEY_PLAY_STREAM = "play_stream";

    private static final ParamSettings INSTANCE = new ParamSettings();

    private ParamSettings() {
    }

    public static ParamSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Android caches SharedPreferences per name within the process, so looking them up on every
     * call does not reread the file.
     */
    private SharedPreferences prefs() {
        return ContextUtil.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isEnableAppParam() {
        // Defaults to false until set, so the device's synced configuration applies.
        return prefs().getBoolean(KEY_ENABLE_APP_PARAM, false);
    }

    public void setEnableAppParam(boolean enable) {
        prefs().edit().putBoolean(KEY_ENABLE_APP_PARAM, enable).apply();
    }

    public int getAsrAnaTtsPlatform() {
        return prefs().getInt(KEY_ASR_TTS_PLATFORM, 0);
    }

    public void setAsrAnaTtsPlatform(int platform) {
        prefs().edit().putInt(KEY_ASR_TTS_PLATFORM, platform).apply();
    }

    public int getTtsType() {
        return prefs().getInt(KEY_TTS_TYPE, 0);
    }

    public void setTtsType(int type) {
        prefs().edit().putInt(KEY_TTS_TYPE, type).apply();
    }

    public int getNlpPlatform() {
        // Defaults to 1, which the class comment maps to deepbrain.
        return prefs().getInt(KEY_NLP_PLATFORM, 1);
    }

    public void setNlpPlatform(int platform) {
        prefs().edit().putInt(KEY_NLP_PLATFORM, platform).apply();
    }

    public boolean isPlayStream() {
        // Defaults to false.
        return prefs().getBoolean(KEY_PLAY_STREAM, false);
    }

    public void setPlayStream(boolean playStream) {
        prefs().edit().putBoolean(KEY_PLAY_STREAM, playStream).apply();
    }
}

/*
 * Stores request parameters in one map and splits them for sending: the city and the
 * synthesis-output path are read by key, and getExtParams returns every other entry as extension
 * parameters. cretaConfig builds the default instance.
 */
package com.jieli.ai.deepbrain;

import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.util.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 深度大脑参数：location（城市）、synthesize_save_path（合成文件路径），其它参数随请求作为扩展参数发送
 */
public class DeepbrainConfig implements Config {
    private static final String KEY_LOCATION = "location";
    private static final String KEY_SYNTHESIZE_SAVE_PATH = "synthesize_save_path";

    private Map<String, Object> params = new HashMap<>();

    /**
     * Sets a fixed default city. The cache-directory PCM path is set only when a context is
     * available; without one that key stays unset.
     */
    public static DeepbrainConfig cretaConfig() {
        DeepbrainConfig config = new DeepbrainConfig();
        config.setParam(KEY_LOCATION, "珠海");
        if (CommonUtil.getContext() != null) {
            config.setParam(KEY_SYNTHESIZE_SAVE_PATH,
                    new File(CommonUtil.getContext().getCacheDir(), "synthesize.pcm").getPath());
        }
        return config;
    }

    @Override
    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    @Override
    public Object getParam(String key) {
        return params.get(key);
    }

    /**
     * @return 除 location、synthesize_save_path 外的参数，没有时为 null
     */
    public Map<String, Object> getExtParams() {
        // Works on a copy, so removing the two known keys leaves the stored params intact. For
        // example, {location, synthesize_save_path, "a"=1} gives {"a"=1}, and a map holding only
        // the two known keys gives null.
        Map<String, Object> ext = new HashMap<>(params);
        ext.remove(KEY_LOCATION);
        ext.remove(KEY_SYNTHESIZE_SAVE_PATH);
        return ext.isEmpty() ? null : ext;
    }
}

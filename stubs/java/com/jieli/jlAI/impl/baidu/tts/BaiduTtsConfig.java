/*
 * Stand-in for the Baidu cloud speech synthesiser's configuration: a plain stand-in of the cloud
 * speech engine's parameters (a map; the speaker defaults to "0").
 */
package com.jieli.jlAI.impl.baidu.tts;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.jlAI.impl.StandInTts;
import com.jieli.jlAI.interfaces.Config;

public class BaiduTtsConfig {
    public static Config createDefaultConfig() {
        Config config = new StandInTts.Params();
        config.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        return config;
    }
}

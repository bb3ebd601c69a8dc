/*
 * Stand-in for the Baidu cloud speech synthesiser: a plain stand-in of the cloud speech engine
 * (no sound, see StandInTts).
 */
package com.jieli.jlAI.impl.baidu.tts;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.jlAI.impl.StandInTts;

public class BaiduTtsActionImpl extends StandInTts {
    public BaiduTtsActionImpl() {
        super("BaiduTts");
    }

    @Override
    protected String voiceKey() {
        return SpeechSynthesizer.PARAM_SPEAKER;
    }
}

/*
 * Speech handler that passes the given speech function and the fixed robot name "小杰" to
 * BaseSpeechAiHandler.
 */
package com.jieli.jl_aimate;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;

/**
 * 老树平台语音处理类，机器人名与 DescUtil 的文案一致
 */
public class OldtreeSpeechAiHandler extends BaseSpeechAiHandler {

    public OldtreeSpeechAiHandler(ISpeechAiFunc speechAiFunc) {
        super(speechAiFunc, "小杰");
    }
}

/*
 * The handler gets a DomainResult and reports the resulting SpeechAiResult through the
 * HandlerResultListener passed to onHandler.
 */
package com.jieli.jlAI.interfaces;

import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.SpeechAiResult;

/**
 * 语义结果处理
 */
public interface INluHandler {
    interface HandlerResultListener {
        void onResult(SpeechAiResult speechAiResult);
    }

    boolean isHandlerNluResult();

    void onHandler(DomainResult domainResult, HandlerResultListener listener);
}

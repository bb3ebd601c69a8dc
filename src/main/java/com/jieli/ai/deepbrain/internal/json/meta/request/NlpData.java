/*
 * Wraps the input text of one semantic request; set only.
 */
package com.jieli.ai.deepbrain.internal.json.meta.request;

/**
 * 语义请求文本
 */
public class NlpData {
    private String inputText;

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }
}

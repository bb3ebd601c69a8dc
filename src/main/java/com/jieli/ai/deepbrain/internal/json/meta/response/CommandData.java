/*
 * Read-only view of one command returned by the server; it has no setters. SpeechAiFactory reads
 * text, target and linkResources, while the two code getters are not used there.
 */
package com.jieli.ai.deepbrain.internal.json.meta.response;

import com.jieli.jlAI.bean.JL_Music;

import java.util.List;

/**
 * 指令数据：功能码、指令码、应答文本、指令对象（联系人、应用名、地点）及资源列表
 */
public class CommandData {
    private String functionCode;
    private String commandCode;
    private String text;
    private String target;
    private List<JL_Music> linkResources;

    public String getFunctionCode() {
        return functionCode;
    }

    public String getCommandCode() {
        return commandCode;
    }

    public String getText() {
        return text;
    }

    public String getTarget() {
        return target;
    }

    public List<JL_Music> getLinkResources() {
        return linkResources;
    }
}

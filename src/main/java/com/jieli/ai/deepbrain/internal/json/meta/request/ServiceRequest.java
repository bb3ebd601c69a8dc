/*
 * Aggregates everything one semantic request sends: head, input text, location, view flag,
 * function codes and extension parameters. All fields are set only.
 */
package com.jieli.ai.deepbrain.internal.json.meta.request;

import java.util.Map;
import java.util.Set;

/**
 * 语义请求
 */
public class ServiceRequest {
    private RequestHead requestHead;
    private NlpData nlpData;
    private RequestLocation location;
    /**
     * A primitive, so it defaults to false when never set, while the object fields stay null.
     */
    private boolean simpleView;
    private Set<String> functionCodes;
    private Map<String, Object> extParams;

    public void setRequestHead(RequestHead requestHead) {
        this.requestHead = requestHead;
    }

    public void setNlpData(NlpData nlpData) {
        this.nlpData = nlpData;
    }

    public void setLocation(RequestLocation location) {
        this.location = location;
    }

    public void setSimpleView(boolean simpleView) {
        this.simpleView = simpleView;
    }

    public void setFunctionCodes(Set<String> functionCodes) {
        this.functionCodes = functionCodes;
    }

    /**
     * Stored by reference. A null map, as getExtParams returns when only its two known keys exist,
     * leaves this field null.
     */
    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }
}

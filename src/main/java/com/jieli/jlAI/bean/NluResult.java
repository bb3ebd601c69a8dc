/*
 * Generic holder for a semantic reply: T is the parsed type chosen by the producer, and the raw
 * JSON text can be stored alongside it.
 */
package com.jieli.jlAI.bean;

/**
 * 语义结果：原始 json 与解析结果
 */
public class NluResult<T> {
    private String originalJson;
    private T parseResult;

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public T getParseResult() {
        return parseResult;
    }

    public void setParseResult(T parseResult) {
        this.parseResult = parseResult;
    }
}

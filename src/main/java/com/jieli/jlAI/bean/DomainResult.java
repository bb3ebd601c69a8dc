/*
 * Holds one semantic result: the domain and intent used to choose a handler, a score, and the
 * engine's raw result in object.
 */
package com.jieli.jlAI.bean;

/**
 * 语义领域结果：领域、意图、分数及原始数据
 */
public class DomainResult {
    private String domain;
    private String intent;
    private double score;
    /**
     * Untyped; SpeechAiFactory.onHandler casts it to SemanticResult.
     */
    private Object object;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}

/*
 * Pairs an instruction code with an optional untyped argument; the one-argument constructor leaves
 * object null.
 */
package com.jieli.jlAI.bean;

/**
 * 指令：code 为 BaseSpeechAiHandler.handlerAiResult 处理的指令码，object 为指令参数
 */
public class Instruction {
    /**
     * There is no range check here; SpeechAiFactory only builds an Instruction for codes of zero
     * or more.
     */
    private int code;
    private Object object;

    public Instruction() {
    }

    public Instruction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "Instruction{code=" + code + ", object=" + object + '}';
    }
}

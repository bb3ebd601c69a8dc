/*
 * The outcome of handling one utterance, passed to listeners through onSpeechAiResult: a success
 * flag, an error code, text to speak, an optional instruction and an optional payload.
 */
package com.jieli.jlAI.bean;

/**
 * 语音处理结果：result 为 1 成功，message 为播报文本，instruction 在播报后执行
 */
public class SpeechAiResult {
    private int type;
    private int result;
    /**
     * SpeechAiFactory.failed sets this to -1; success results leave it at 0.
     */
    private int code;
    private String message;
    private Instruction instruction;
    /**
     * The payload depends on the domain in SpeechAiFactory: a JL_Album, a List of JL_Music or a
     * List of AlarmEvent.
     */
    private Object object;

    public void setType(int type) {
        this.type = type;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}

/*
 * Carries one speech error as a type, a numeric code and a text message. Instances are built with
 * the three-argument constructor or filled through the setters, and toString prints all three for
 * logging.
 */
package com.jieli.jlAI.bean;

/**
 * 语音错误：类型、错误码、错误信息
 */
public class AISpeechError {
    private int errorType;
    private int errorCode;
    private String errorMessage;

    public AISpeechError() {
    }

    public AISpeechError(int errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Writes the same errorMessage field that getErrorMessage returns; there is no separate
     * description field.
     */
    public void setDescMessage(String descMessage) {
        this.errorMessage = descMessage;
    }

    @Override
    public String toString() {
        return "AISpeechError{type=" + errorType + ", code=" + errorCode + ", message='" + errorMessage + "'}";
    }
}

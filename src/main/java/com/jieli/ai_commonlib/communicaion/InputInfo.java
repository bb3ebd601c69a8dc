/*
 * Describes one voice input the device has started: how it arrives, a function code, two extension
 * bytes and, for file input, the path.
 */
package com.jieli.ai_commonlib.communicaion;

/**
 * 设备输入信息：输入方式(0 SCO, 1 speex 文件, 2 speex 流)、功能码、扩展参数、文件路径
 */
public class InputInfo {
    private byte inputWay;
    private byte funCode;
    /**
     * The two extension bytes have setters only; toString is the only place they are read.
     */
    private byte extendOne;
    private byte extendTwo;
    private String filePath;

    public byte getInputWay() {
        return inputWay;
    }

    public void setInputWay(byte inputWay) {
        this.inputWay = inputWay;
    }

    public byte getFunCode() {
        return funCode;
    }

    public void setFunCode(byte funCode) {
        this.funCode = funCode;
    }

    public void setExtendOne(byte extendOne) {
        this.extendOne = extendOne;
    }

    public void setExtendTwo(byte extendTwo) {
        this.extendTwo = extendTwo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, so a raw value of 0xFF shows as -1.
        return "InputInfo{inputWay=" + inputWay + ", funCode=" + funCode + ", extendOne=" + extendOne
                + ", extendTwo=" + extendTwo + ", filePath='" + filePath + "'}";
    }
}

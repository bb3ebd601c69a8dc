/*
 * A mutable bean holding the speech setup as three platform numbers and a version string, filled
 * through setters.
 */
package com.jieli.bluetooth.bean;

/** The speaker's speech setup (0x96 reply); 0s on a failed request. */
public class ConfigInfo {
    /**
     * Java's int default of 0 is what a failed request leaves here.
     */
    private int asrAndTtsPlatform;
    private int nlpPlatform;
    private int ttsType;
    /**
     * Null until setVersion is called; no getter reads it in this class.
     */
    private String version;

    public int getAsrAndTtsPlatform() {
        return asrAndTtsPlatform;
    }

    public void setAsrAndTtsPlatform(int asrAndTtsPlatform) {
        this.asrAndTtsPlatform = asrAndTtsPlatform;
    }

    public int getNlpPlatform() {
        return nlpPlatform;
    }

    public void setNlpPlatform(int nlpPlatform) {
        this.nlpPlatform = nlpPlatform;
    }

    public int getTtsType() {
        return ttsType;
    }

    public void setTtsType(int ttsType) {
        this.ttsType = ttsType;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

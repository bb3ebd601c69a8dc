package com.jieli.bluetooth.bean;

/**
 * The speaker's speech setup from its 0x96 reply (PFCF and VERS frames). A new one, as given on a
 * failed request, holds 0 for each platform and type: Baidu ASR/TTS, the oldtree NLP and the first
 * voice.
 */
public class ConfigInfo {
    private int asrAndTtsPlatform;
    private int nlpPlatform;
    private int ttsType;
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

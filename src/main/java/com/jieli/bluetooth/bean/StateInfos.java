package com.jieli.bluetooth.bean;

/** What the connected speaker last reported. */
public class StateInfos {
    /** 0x97 feature switches; 0 while not connected. */
    public int enableConfig;
    public ConfigInfo configInfo = new ConfigInfo();
    public int currentVolume;
    public int maxVolume;
    public int currentPlayMode;
    public String fileNmae;
    /** Index in the speaker's mode list; -1 when unknown. */
    public int mode = -1;
    public boolean play;
}

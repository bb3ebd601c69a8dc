package com.jieli.bluetooth.bean;

/**
 * What the connected speaker last reported. Replies and the speaker's own commands keep it current;
 * JL_BluetoothRcsp.getStateInfos() returns the one live object.
 */
public class StateInfos {
    /** The 0x97 feature switch word; 0 while not connected. */
    public int enableConfig;
    /** The 0x96 speech setup; never null. */
    public ConfigInfo configInfo = new ConfigInfo();
    public int currentVolume;
    public int maxVolume;
    /** One of the single-bit play modes (1, 2, 4, 8, 16). */
    public int currentPlayMode;
    /** The name of the file the speaker plays. */
    public String fileNmae;
    /** The speaker's current mode (an index in its mode list); -1 when unknown. */
    public int mode = -1;
    /** True while the speaker reports its music as playing. */
    public boolean play;
}

/*
 * Stand-in for the Baidu cloud speech recogniser: a plain stand-in of the cloud speech engine
 * (no recognition, see StandInAsr).
 */
package com.jieli.jlAI.impl.baidu.asr;

import com.jieli.jlAI.impl.StandInAsr;

public class BaiduAsrActionImpl extends StandInAsr {
    public BaiduAsrActionImpl() {
        super("BaiduAsr");
    }
}

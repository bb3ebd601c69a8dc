/*
 * Stand-in for the iFly cloud speech recogniser: a plain stand-in of the cloud speech engine
 * (no recognition, see StandInAsr).
 */
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.impl.StandInAsr;

public class IflyAsrActionImpl extends StandInAsr {
    public IflyAsrActionImpl() {
        super("IflyAsr");
    }
}

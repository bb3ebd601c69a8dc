/*
 * Stand-in for the iFly cloud speech synthesiser: a plain stand-in of the cloud speech engine
 * (no sound, see StandInTts).
 */
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.impl.StandInTts;

public class IflyTtsActionImpl extends StandInTts {
    public IflyTtsActionImpl() {
        super("IflyTts");
    }
}

/*
 * Stand-in for the iFly cloud speech synthesiser's configuration: a plain stand-in of the cloud
 * speech engine's parameters (a map; the voice defaults to "vixy").
 */
package com.jieli.jlAI.impl.ifly;

import com.jieli.jlAI.impl.StandInTts;
import com.jieli.jlAI.interfaces.Config;

public class IFlyConfig {
    public static Config createDefaultConfig() {
        Config config = new StandInTts.Params();
        config.setParam("voice_name", "vixy");
        return config;
    }
}

/*
 * Stand-in for the Baidu speech synthesiser client: a plain stand-in of the cloud speech engine,
 * only the parameter name the app sets.
 */
package com.baidu.tts.client;

public class SpeechSynthesizer {
    /** the voice (speaker) parameter */
    public static final String PARAM_SPEAKER = "spk";
}

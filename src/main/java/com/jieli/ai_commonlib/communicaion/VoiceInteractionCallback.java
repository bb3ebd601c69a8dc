/*
 * Events of a device voice session: input start, speex data, end, cancel and leaving chat mode.
 */
package com.jieli.ai_commonlib.communicaion;

/**
 * 设备语音交互回调
 */
public interface VoiceInteractionCallback {
    void onStartInput(byte way);

    void onStartInput(InputInfo info);

    void onEndInput();

    void onCancelInput();

    void onExitChatMode();

    void onSpeexDataReceive(byte[] data);
}

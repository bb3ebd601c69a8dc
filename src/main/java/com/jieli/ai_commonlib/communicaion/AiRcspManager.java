/*
 * Keeps one shared link to a Bluetooth RCSP channel for AI voice interaction with a device.
 * Outgoing commands are short byte arrays whose first byte is the opcode and whose optional second
 * byte is a flag, and every instance sender passes them through sendCmdTodevice. Incoming command
 * packets go to parseCmd, which switches on the first byte and fans each event out to the
 * registered VoiceInteractionCallback list. Raw voice data from parseDeviceVoice goes straight to
 * the same list without parsing.
 */
package com.jieli.ai_commonlib.communicaion;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>{@link AiRcspManager}</p>
 * AI 设备命令通讯
 *
 */
public class AiRcspManager {

    //---------------------------- 唤醒和识别状态同步 ----------------------------
    public static final byte CMD_AI_RECOVER_STATE = (byte) 0x98;
    /**
     *
     * 表示只取消本次的唤醒或识别状态,其它状态跟之前一上,不用做处理
     */
    public static final byte ACTION_AI_FINISH_REMAIN = (byte) 0x00;
    /**
     * 表示回到之前状态,之前有唤醒或识别状态,则继续..
     */
    public static final byte ACTION_AI_FINISH_RESUME = (byte) 0x01;
    /**
     * 下一首
     */
    public static final byte ACTION_AI_FINISH_NEXT = (byte) 0x03;
    /**
     * 上一首
     */
    public static final byte ACTION_AI_FINISH_PREV = (byte) 0x02;
    /**
     * 暂停
     */
    public static final byte ACTION_AI_FINISH_PAUSE = (byte) 0x04;
    /**
     * 播放
     */
    public static final byte ACTION_AI_FINISH_PLAY = (byte) 0x05;

    public static final byte CHILD_CMD_AI_RECOVER_STATE = (byte) 0x03;


    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final AiRcspManager INSTANCE = new AiRcspManager();
    /**
     * Callbacks are notified in registration order; register and unregister use contains, so
     * matching follows the callback's equals.
     */
    private List<VoiceInteractionCallback> mVoiceInteractionCallbacks = new ArrayList<>();
    /**
     * Set once in the constructor; if it is null, sendCmdTodevice drops outgoing commands.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;

    private AiRcspManager() {
        // Passes a null context, whereas the static helpers below pass ContextUtil's context.
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
    }

    /**
     * Registering the same callback twice is ignored, so each callback receives an event at most
     * once per dispatch.
     */
    public void registerVoiceInteractionCallback(VoiceInteractionCallback callback) {
        if (!mVoiceInteractionCallbacks.contains(callback)) {
            mVoiceInteractionCallbacks.add(callback);
        }
    }

    /**
     * Unregistering a callback that was never added does nothing.
     */
    public void unregisterVoiceInteractionCallback(VoiceInteractionCallback callback) {
        if (mVoiceInteractionCallbacks.contains(callback)) {
            mVoiceInteractionCallbacks.remove(callback);
        }
    }

    public static AiRcspManager getInstance() {
        return INSTANCE;
    }

    /**
     *
     * 发送开/关AI结束语音
     *
     * @param mRespond
     */
    @Deprecated
    public void sendHandleSpeechFinishCmd(JL_BluetoothRcspRespond mRespond){
        // The deprecated form sends only the opcode byte, with no on/off flag after it.
        Logcat.e("","--------------sendHandleSpeechFinishCmd----------------");
        sendCmdTodevice(new byte[]{(byte)0xA2},mRespond);
    }

    public void sendHandleSpeechFinishCmd(boolean isOpen,JL_BluetoothRcspRespond mRespond){
        Logcat.e("","--------------sendHandleSpeechFinishCmd----------------");
        // isOpen maps true to 0x00 and false to 0x01, so sendHandleSpeechFinishCmd(false, r) sends
        // {0xA2, 0x01}.
        sendCmdTodevice(new byte[]{(byte)0xA2,isOpen?(byte)0x00:(byte)0x01},mRespond);
    }


    /**
     *
     * 唤醒退出AI
     *
     * @param mRespond
     */
    public void sendHandleSpeechStopCmd(JL_BluetoothRcspRespond mRespond){
        Logcat.e("","--------------sendAsrStopCmd----------------");
        sendCmdTodevice(new byte[]{(byte)0xA1},mRespond);
    }

    /**
     *
     *  禁止设备输入
     */
    public void forbidDeviceInput(JL_BluetoothRcspRespond mRespond) {
        // Uses the same opcode as allowDeviceInput; only the second byte differs, 0x01 here and
        // 0x00 there.
        sendCmdTodevice(new byte[]{(byte) 0xA4, (byte) 0x01}, mRespond);
    }

    /**
     *
     *  允许设备输入
     */
    public void allowDeviceInput(JL_BluetoothRcspRespond mRespond) {
        sendCmdTodevice(new byte[]{(byte) 0xA4, (byte) 0x00}, mRespond);
    }


    /**
     * When no RCSP object exists, the command is dropped silently and mRespond is never called.
     */
    private void sendCmdTodevice(byte[] cmd, JL_BluetoothRcspRespond mRespond) {
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.sendCommandToDevice(cmd, mRespond);
        }
    }


    public void parseCmd(byte[] data) {
        if (data == null || data.length < 1) return;

        // Masking gives 0..255 so the unsigned hex cases can match; without it the byte 0xA0 would
        // read as -96 and hit default.
        int command = data[0] & 0xFF;
        switch (command) {
            case 0xA0:
                // Both notifyStartInput overloads run for one packet, so each callback first gets
                // the raw input-way byte and then the full InputInfo.
                notifyStartInput(data[1]);
                /* 设备发起录音 */
                InputInfo inputInfo = new InputInfo();
                inputInfo.setInputWay(data[1]);
                // Trailing fields are optional and default to 0 when absent; for a three-byte
                // packet {0xA0, w, f}, funCode is f while extendOne and extendTwo stay 0.
                inputInfo.setFunCode(data.length > 2 ? data[2] : 0);
                inputInfo.setExtendOne(data.length > 3 ? data[3] : 0);
                inputInfo.setExtendTwo(data.length > 4 ? data[4] : 0);
                notifyStartInput(inputInfo);
                break;

            case 0xA1:
                /* 设备结束录音 */
                notifyEndInput();
                break;

            case 0xA3:
                /* 取消录音 */
                notifyCancelInput();
                break;

            case 0xA7:
                /* 退出语音对话 */
                notifyExitChatMode();
                break;

            // Any other opcode is ignored, including 0xA2 and 0xA4, which this class only sends.
            default:
                break;

        }
    }

    /**
     * The payload is handed unchanged to every callback; this method does no length or null check
     * of its own.
     */
    public void parseDeviceVoice(byte[] data) {
        notifySpeexDataReceive(data);
    }

    private void notifyStartInput(byte inputWay) {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onStartInput(inputWay);
        }
    }

    private void notifyStartInput(InputInfo inputInfo) {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onStartInput(inputInfo);
        }
    }

    private void notifyEndInput() {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onEndInput();
        }
    }

    private void notifyCancelInput() {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onCancelInput();
        }
    }

    private void notifyExitChatMode() {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onExitChatMode();
        }
    }

    /**
     * Every callback receives the same array instance, so a callback that changes it affects the
     * callbacks after it.
     */
    private void notifySpeexDataReceive(byte[] data) {
        for (VoiceInteractionCallback callback : mVoiceInteractionCallbacks) {
            callback.onSpeexDataReceive(data);
        }
    }


    /**
     * 回到之前状态 --------------------还未实现
     */
    public static void remainCurrentState() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }


    /**
     * 恢复状态
     */
    public static void recoverState() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }

    /**
     * 通知继续播放 并且下一首 -----------还没实现
     */
    public static void recoverModeAndNext() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }

    /**
     * 通知继续播放 并且上一首 ----------还没实现
     */
    public static void recoverModeAndPrev() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }

    /**
     * 通知继续播放 并且暂停 ----------------还没实现
     */
    public static void recoverModeAndPause() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }

    /**
     * 通知继续播放 并且播放 ----------------还没实现
     */
    public static void recoverModeAndPlay() {
        byte[] cmd = new byte[]{};
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).sendCommandToDevice(cmd, null);
    }

}

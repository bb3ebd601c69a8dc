/*
 * Returns true only when a context is set, a device is connected, and isTranslateEnable accepts
 * that device's enableConfig. Any missing piece gives false.
 */
package com.jieli.ai_commonlib.utils;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/**
 * 翻译模式：由设备功能配置的翻译位决定
 */
public class TranslateUtil {

    public static boolean isEnableTranslate() {
        if (ContextUtil.getContext() == null) return false;
        JL_BluetoothRcsp rcsp = JL_BluetoothRcsp.instantiate(ContextUtil.getContext());
        return rcsp.getConnectedDevice() != null
                && JL_BluetoothRcsp.isTranslateEnable(rcsp.getStateInfos().enableConfig);
    }
}

/*
 * Eagerly created singleton. init takes an RCSP object, but its body is empty, so calling it has
 * no effect and needs no call order.
 */
package com.jieli.ai_commonlib.utils;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/**
 * 闹钟管理：闹钟的轮询与播报由语音平台与 AlarmBroadcastReceiver 完成，init 无需保存什么
 */
public class JL_AlramManager {
    private static final JL_AlramManager INSTANCE = new JL_AlramManager();

    private JL_AlramManager() {
    }

    public static JL_AlramManager getInstance() {
        return INSTANCE;
    }

    public void init(JL_BluetoothRcsp rcsp) {
    }
}

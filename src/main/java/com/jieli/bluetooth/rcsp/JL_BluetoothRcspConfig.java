/*
 * Queries a connected device over the RCSP command channel for two kinds of configuration and
 * turns the replies into callbacks. When the device mode list arrives, a one-byte 0x97 command
 * asks for a 32-bit feature-flag word. That word is parsed from the "ALCF" frame and read through
 * the bit-test helpers. Before the device license request goes out, a 0x96 command with a mask
 * asks for platform and firmware details, which are parsed from the "PFCF" and "VERS" frames into
 * a ConfigInfo. Two static switches, shared by every instance, decide whether each query is sent
 * at all.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.bean.ConfigInfo;

import java.util.List;
import java.util.Map;

/**
 * 配置功能
 */
class JL_BluetoothRcspConfig extends JL_BluetoothRcspPhoneMusic {
    private static String tag = JL_BluetoothRcspConfig.class.getSimpleName();
    /**
     * Static, so setEnableFunEnable affects every instance; it is checked in
     * onDeviceModeListCallback each time a mode list comes in.
     */
    private static boolean enableFunEnable = true;
    /**
     * Checked in requestDeviceLicense; when false, no 0x96 query is sent and onConfigInfoCallback
     * is not fired from this class's query.
     */
    private static boolean enableFunInfo = true;

    JL_BluetoothRcspConfig(Context context) {
        super(context);
    }

    /**
     * 设置是否开启获取功能配置
     *
     * @param enable 是否开启
     */
    public static void setEnableFunEnable(boolean enable) {
        enableFunEnable = enable;
    }

    /**
     * 设置是否开启获取功能信息配置
     *
     * @param enable 是否开启
     */
    public static void setEnableFunInfo(boolean enable) {
        enableFunInfo = enable;
    }

//--------------------------------要接收的配置--------------------------------------------------------------------------------//
    /**
     * 获取功能开关配置
     */
    public void getFunEnableConfig(final JL_BluetoothRcspRespond respond) {
        // ret is only the immediate send result; the anonymous respond handles the device's later
        // reply, either parsing a data reply or acting on a status code.
        final int ret = sendCommandToDevice(new byte[]{(byte) 0x97}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] back) {
                super.onRespond(back);
                parsetFunEnableConfigData(back);
            }

            @Override
            public void onRespond(int n, int data) {
                super.onRespond(n, data);

                // 5: 需要重新发送
                if (n == 5) {
                    // Resends with the same outer respond, so the caller hears only the final
                    // outcome; nothing here caps how many times this repeats.
                    getFunEnableConfig(respond);
                    return;
                }

                // Any other nonzero status makes listeners receive DEFAULT_CONFIG as the flag word
                // and gives the caller the status with data -1. Status 0 does nothing more here,
                // because the data reply drives the callback; the outer respond is not told of
                // success.
                if (n != 0) {
                    onFunEnableConfigCallback(DEFAULT_CONFIG);
                    if (respond != null) respond.onRespond(n, -1);
                    return;
                }
            }
        });

        // A nonzero ret means the command was not sent, so the reply handler will not run and the
        // caller is told here instead.
        if (ret != 0 && respond != null)
            respond.onRespond(ret, -1);
    }

    public static boolean versionIsBeforeV220(int l) {
        return (l & DEFAULT_CONFIG) == 1;
    }

    /**
     * Each helper below tests one bit of the flag word, counting up from bit 0. For example, with
     * 0x0000000A, isAlarmEnable (bit 1) and isPhoneCallEnable (bit 3) are true and the others
     * false.
     */
    public static boolean isPhoneMicEnabel(int l) {
        return (l & 1) == 1;
    }

    public static boolean isAlarmEnable(int l) {
        return ((l >> 1) & 1) == 1;
    }

    public static boolean isDeviceResEnable(int l) {
        return ((l >> 2) & 1) == 1;
    }

    public static boolean isPhoneCallEnable(int l) {
        return ((l >> 3) & 1) == 1;
    }

    public static boolean isMapEnable(int l) {
        return ((l >> 4) & 1) == 1 & false;
    }

    /**
     * Bits 5 and 6 are both set in DEFAULT_CONFIG, so this and isOnlineResEnable read true
     * whenever the fallback word is delivered.
     */
    public static boolean isLocalMusicEnable(int l) {
        return ((l >> 5) & 1) == 1;
    }

    public static boolean isOnlineResEnable(int l) {
        return ((l >> 6) & 1) == 1;
    }

    public static boolean isTranslateEnable(int l) {
        return ((l >> 7) & 1) == 1;
    }

    public static boolean isSkillStoreEnable(int l) {
        return ((l >> 8) & 1) == 1;
    }

//--------------------------------接收配置End--------------------------------------------------------------------------------//

    private static int DEFAULT_CONFIG = 0x80000060;

    @Override
    int requestDeviceLicense() {
        // Sends the 0x96 query with mask 6 and no caller callback, then goes on to the parent
        // license request without waiting for the reply.
        if (enableFunInfo) {
            getFunInfoConfig(6, null);
        }
        return super.requestDeviceLicense();
    }

    private void parsetFunEnableConfigData(byte[] data) {
        log(tag, "--------------parsetFunEnableConfigData------ =" + CHexConver.byte2HexStr(data, data.length));
        // The reply is split into frames keyed by four-letter tags, and only the ALCF frame is
        // used here.
        Map frameDatas = RCSPUtil.getFrameDatas(data);
        byte[] contentBytes = (byte[]) frameDatas.get("ALCF");
        if (null == contentBytes || contentBytes.length < 1) return;
        // An ALCF payload that is not exactly four bytes is dropped, and onFunEnableConfigCallback
        // is not called.
        if (contentBytes.length != 4) return;

        int n = CHexConver.bytesToInt(contentBytes);

        // If none of the DEFAULT_CONFIG bits are set, all of them are added. For example, a device
        // word of 0x00000001 becomes 0x80000061, so local music and online resources read enabled.
        // A word that already has any one of those bits is kept as sent.
        if ((DEFAULT_CONFIG & n) == 0) {
            n |= DEFAULT_CONFIG;
        }

        log(tag, "--------------parsetFunEnableConfigData------isPhoneMicEnabel=" + isPhoneMicEnabel(n));
        log(tag, "--------------parsetFunEnableConfigData------isAlarmEnable=" + isAlarmEnable(n));
        log(tag, "--------------parsetFunEnableConfigData------isDeviceFileEnable=" + isDeviceResEnable(n));
        log(tag, "--------------parsetFunEnableConfigData------isPhoneCallEnable=" + isPhoneCallEnable(n));
        log(tag, "--------------parsetFunEnableConfigData------isMapEnable=" + isMapEnable(n));
        log(tag, "--------------parsetFunEnableConfigData------isLocalEnable=" + isLocalMusicEnable(n));
        log(tag, "--------------parsetFunEnableConfigData------isOnlineResEnable=" + isOnlineResEnable(n));
        onFunEnableConfigCallback(n);
    }


    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        // Status 2 clears the cached enableConfig before the parent handles the connection change.
        if (status == 2) {
            mStateInfos.enableConfig = 0;
        }
        super.onDeviceConnection(device, status);
    }


    /**
     * 获取支持的功能配置
     */
    private void getFunInfoConfig(final int mask, final JL_BluetoothRcspRespond respond) {
        // Layout: byte 0 is opcode 0x96, bytes 1 to 4 are the first four bytes from
        // intToBigBytes(mask).
        byte[] request = new byte[5];

        byte[] funmask = CHexConver.intToBigBytes(mask);

        // Copies exactly four bytes into request[1..4]; arraycopy throws if funmask is shorter
        // than four bytes.
        System.arraycopy(funmask, 0, request, 1, 4);
        request[0] = (byte) 0x96;

        Log.e(tag, "getFunInfoConfig:   " + CHexConver.byte2HexStr(request, request.length));
        final int ret = sendCommandToDevice(request, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] back) {
                super.onRespond(back);
                parsetFunInfoConfigData(back);
            }

            @Override
            public void onRespond(int n, int data) {
                Log.e(tag, "getFunInfoConfig: ret " + n + "\tdata" + data);
                super.onRespond(n, data);

                // 5: 需要重新发送
                if (n == 5) {
                    // Same resend rule as getFunEnableConfig, keeping the original mask and
                    // respond.
                    getFunInfoConfig(mask,respond);
                    return;
                }

                if (n != 0) {
                    // On failure, listeners get an empty ConfigInfo in place of parsed data.
                    onConfigInfoCallback(new ConfigInfo());
                    if (respond != null) respond.onRespond(n, -1);
                    return;
                }
            }
        });

        if (ret != 0 && respond != null)
            respond.onRespond(ret, -1);
    }


    @Override
    void onDeviceModeListCallback(List<String> s) {
        super.onDeviceModeListCallback(s);
        // Ties the feature-flag query to the arrival of the mode list, after the parent has
        // handled it.
        if (enableFunEnable) {
            getFunEnableConfig(null);
        }
    }

    //解析功能配置信息
    private void parsetFunInfoConfigData(byte[] data) {
        Log.e(tag, "parsetFunInfoConfigData:" + CHexConver.byte2HexStr(data, data.length));
        Map frameDatas = RCSPUtil.getFrameDatas(data);
        byte[] contentBytes = (byte[]) frameDatas.get("PFCF");
        if (null != contentBytes) {
            Log.e(tag, "pfct frame data:" + CHexConver.byte2HexStr(contentBytes, contentBytes.length));
        }
        ConfigInfo configInfo = new ConfigInfo();
        // Needs at least four bytes: byte 0 is skipped, and bytes 1 to 3 fill the ASR/TTS
        // platform, NLP platform and TTS voice. If the frame is shorter, those fields keep the
        // ConfigInfo defaults.
        if (null != contentBytes && contentBytes.length > 3) {
            configInfo.setAsrAndTtsPlatform(contentBytes[1]);//asr or tts 平台
            configInfo.setNlpPlatform((contentBytes[2]));  //nlp 平台
            configInfo.setTtsType(contentBytes[3]);      //tts 发音人
        }


        byte[] versionBytes = (byte[]) frameDatas.get("VERS");    //固件版本
        // Used when no VERS frame is present; otherwise the raw frame bytes are decoded with the
        // platform default charset.
        String firmfareVersion = "AI_SoundBox_V2.2.0";
        if (null != versionBytes) {
            firmfareVersion = new String(versionBytes);
            Log.i(tag, "vers frame data:" + CHexConver.byte2HexStr(versionBytes, versionBytes.length));
        }
        configInfo.setVersion(firmfareVersion);
        Log.i(tag, "firmfare version:" + firmfareVersion);

        // Called whether or not either frame was found, so every data reply yields a ConfigInfo
        // for listeners.
        onConfigInfoCallback(configInfo);
    }

}

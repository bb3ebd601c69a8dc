/*
 * Application entry point that sets up shared UI and network helpers at start, then builds the
 * speech stack when a license arrives. onLicenseReceive stores the license and calls
 * initSpeechAiManager, which releases any earlier manager and handler and builds a new pair for
 * NLP platform 0 or 1. The ASR and TTS engines for that pair are chosen from settings. Settings
 * come from ParamSettings when app parameters are enabled, and otherwise from the connected
 * device's config info. The media player arrives later through a bind listener, and the push
 * callback and release use it.
 */
package com.jieli.jl_aimate;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.ui.activitys.DeviceConnectActivity;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.Music;
import com.jieli.component.ActivityManager;
import com.jieli.component.Logcat;
import com.jieli.component.network.WifiHelper;
import com.jieli.component.utils.ToastUtil;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.impl.baidu.asr.BaiduAsrActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsConfig;
import com.jieli.jlAI.impl.ifly.IFlyConfig;
import com.jieli.jlAI.impl.ifly.IflyAsrActionImpl;
import com.jieli.jlAI.impl.ifly.IflyTtsActionImpl;
import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jl_ai_oldtree.SpeechAiFactory;
import com.jieli.jl_ai_oldtree.SpeechAiManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙应用Application
 */

public class MainApplication extends BluetoothApplication {

    /**
     * Set in onCreate; getApplication returns null before that.
     */
    private static MainApplication sMyApplication;

    private ISpeechAiFunc mSpeechAiManager;
    private BaseSpeechAiHandler mSpeechAiHandler;
    private JL_MediaPlayer mJL_MusicPlayer;
    /**
     * Latest license from onLicenseReceive; the create methods overwrite it with a fixed value
     * when app parameters are enabled, and getDevLicense returns it.
     */
    private String license;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("sen", "------------------------test---------------\t"+getApplicationInfo().targetSdkVersion);
        ActivityManager.init(this);
        WifiHelper.getInstance(this).registerBroadCastReceiver(this);
        // Assigned before init() runs.
        sMyApplication = this;
        ToastUtil.init(this);
        initX5WebView();
        init();
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }


    private void initX5WebView() {

        // Both callbacks only log the state of the web core setup.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功
                Log.e("app", " onViewInitFinished is " + x5Loaded);
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("app", " onCoreInitFinished ");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    @Override
    protected void onLicenseReceive(String license) {
        super.onLicenseReceive(license);
        this.license = license;
        // Every license that arrives rebuilds the whole speech stack.
        initSpeechAiManager(this.license);
    }

    @Override
    public void init() {
        super.init();
        Log.e("sen", "------------------------test---------------\tA000000000000370");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        key_device = "KEY_JIELI_AI_DEEPBRAIN";
        // The player is not ready yet; it comes through this listener once the media service
        // binds.
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
    }

    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer player, ComponentName name) {
            // Kept for the push callback, getJL_MusicPlayer and release.
            mJL_MusicPlayer = player;
            mJL_MusicPlayer.setOpenProxy(false);
        }

        @Override
        public void onFailed(ComponentName name) {

        }
    };

    public static MainApplication getApplication() {
        return sMyApplication;
    }

    public void initSpeechAiManager(String key) {
        // The old manager and handler are released before the replacements are built.
        if (mSpeechAiManager != null) {
            mSpeechAiManager.release();
            mSpeechAiManager = null;
        }
        if (mSpeechAiHandler != null) {
            mSpeechAiHandler.release();
            mSpeechAiHandler = null;
        }
        // A platform value other than 0 or 1 leaves both fields null after the releases above.
        int platform = getPlatformType();
        if(platform == 0) {
            creatOldtreeSpeechAiManager(key);
        } else if(platform == 1){
            createDeepbrainSpeechAiManager(key);
        }

    }

    private MPushCallback mMPushCallback = new MPushCallback() {
        @Override
        public void onMusicPush(List<JL_Music> musicList) {
            Logcat.e("mainApplication","-------------MPushCallback-------------");
            super.onMusicPush(musicList);
            // Tracks are copied in order; each one keeps its title, URL and id and is marked with
            // local value 1.
            List<Music> data = new ArrayList<>();
            for (JL_Music m :musicList) {
                Music music = new Music();
                music.setTitle(m.getTitle());
                music.setUrl(m.getUrl());
                music.setId(Long.valueOf(m.getId()));
                music.setLocal(1);
                data.add(music);
            }
            // Pushed tracks replace the current queue and play from the first one.
            if (mJL_MusicPlayer != null) {
                mJL_MusicPlayer.setData(data);
                mJL_MusicPlayer.play(0);
            }
        }
    };

    private void creatOldtreeSpeechAiManager(String key) {
        // When app parameters are enabled, a fixed license replaces the passed key and the stored
        // license; otherwise the received license is used.
        if(ParamSettings.getInstance().isEnableAppParam()){//为false使用设备端同步过来的配置信息
            key = "YOUR_OLDTREE_LICENSE";
            license = "YOUR_OLDTREE_LICENSE";
        }
        // The chosen ASR and TTS engines are handed to the factory the manager is built from.
        SpeechAiFactory factory = new SpeechAiFactory(this, createAsrImpl(),createTtsImpl());
        mSpeechAiManager = new SpeechAiManager(MainApplication.getApplication(),key,factory);
        mSpeechAiHandler = new OldtreeSpeechAiHandler(mSpeechAiManager);
        // The handler then receives the manager's speech events.
        mSpeechAiManager.registerSpeechAiListener(mSpeechAiHandler);
    }

    private void createDeepbrainSpeechAiManager(String key) {

        if(ParamSettings.getInstance().isEnableAppParam()){//为false使用设备端同步过来的配置信息
            key = "YOUR_DEEPBRAIN_LICENSE";
            license = "YOUR_DEEPBRAIN_LICENSE";
        }
        com.jieli.ai.deepbrain.SpeechAiFactory factory = new com.jieli.ai.deepbrain.SpeechAiFactory(this, createAsrImpl(),createTtsImpl());
        mSpeechAiManager = new com.jieli.ai.deepbrain.SpeechAiManager(MainApplication.getApplication(), key,key, factory);
        mSpeechAiHandler = new DeepbrainSpeechAiHandler(mSpeechAiManager,"皮皮");
        mSpeechAiManager.registerSpeechAiListener(mSpeechAiHandler);
        ((com.jieli.ai.deepbrain.SpeechAiManager)mSpeechAiManager).registerMPushCallback(mMPushCallback);
    }

    private AsrAction createAsrImpl() {
        AsrAction asrImpl = null;
        if (isBaiImpl()) {
            asrImpl = new BaiduAsrActionImpl();
        } else {
            asrImpl = new IflyAsrActionImpl();
        }
        return asrImpl;
    }

    private TtsAction createTtsImpl() {
        TtsAction ttsAction;
        int ttsType = getTtsType();
        if(isBaiImpl()) {
            ttsAction = new BaiduTtsActionImpl();
            Config config = BaiduTtsConfig.createDefaultConfig();
            // Types 2 and 3 both map to speaker 4, and other values pass through: 1 gives "1" and
            // 3 gives "4".
            int type = (ttsType == 2 ||ttsType == 3) ? 4 : ttsType;
            config.setParam(SpeechSynthesizer.PARAM_SPEAKER, type+"");
            ttsAction.setParams(config);
        } else {
            ttsAction = new IflyTtsActionImpl();
            Config config = IFlyConfig.createDefaultConfig();
            String[] voiceName = new String[]{
                    "vixy",
                    "vixf",
                    "nannan",
                    "xiaoxin"
            };
            int index = 0;
            // Out-of-range types fall back to the first voice: -1 or 4 give index 0, while 2 gives
            // the third name.
            if(ttsType < 0 || ttsType >= voiceName.length) {
                index = 0;
            } else {
                index = ttsType;
            }

            config.setParam("voice_name",
                    voiceName[index]);
            ttsAction.setParams(config);
        }
       return ttsAction;
    }

    public boolean isBaiImpl() {
        boolean isBai = true;
        // Platform 0 picks the Baidu engine classes and any other value the Ifly ones.
        if (ParamSettings.getInstance().isEnableAppParam()){//为false使用设备端同步过来的配置信息
            int platform = ParamSettings.getInstance().getAsrAnaTtsPlatform();
            if(platform == 0) {
                isBai = true;
            } else {
                isBai = false;
            }
         }else {
            if (getJl_bluetoothRcsp().getStateInfos().configInfo.getAsrAndTtsPlatform() == 0) {
                isBai = true;
            } else {
                isBai = false;
            }
        }
        return isBai;
    }

    private int getTtsType() {
        if (ParamSettings.getInstance().isEnableAppParam()){//为false使用设备端同步过来的配置信息
            return ParamSettings.getInstance().getTtsType();
        }else {
            return getJl_bluetoothRcsp().getStateInfos().configInfo.getTtsType();
        }
    }

    /**
     * initSpeechAiManager builds the oldtree stack for 0 and the deepbrain stack for 1.
     */
    private int getPlatformType() {
        if (ParamSettings.getInstance().isEnableAppParam()){//为false使用设备端同步过来的配置信息
            return ParamSettings.getInstance().getNlpPlatform();
        }else {
            return getJl_bluetoothRcsp().getStateInfos().configInfo.getNlpPlatform();
        }
    }

    public ISpeechAiFunc getSpeechAiManager() {
        return mSpeechAiManager;
    }

    public BaseSpeechAiHandler getSpeechAiHandler() {
        return mSpeechAiHandler;
    }

    public JL_MediaPlayer getJL_MusicPlayer() {
        return mJL_MusicPlayer;
    }

    @Override
    public void release() {
        // Closes all activities, then releases the handler before its manager.
        ActivityManager.getInstance().popAllActivity();
        if (mSpeechAiHandler != null) {
            mSpeechAiHandler.release();
            mSpeechAiHandler = null;
        }
        if(mJL_MusicPlayer != null) {
            // Playback is paused before the player is released.
            mJL_MusicPlayer.pause();
            mJL_MusicPlayer.release();
        }
        if (mSpeechAiManager != null) {
            mSpeechAiManager.release();
            mSpeechAiManager = null;
        }
        // Unregistering stops a later bind from storing a player after release.
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
    }

    @Override
    protected void onConnectFailed(BluetoothDevice device) {
        // While the connect screen is on top, the base connect-failure and disconnect handling is
        // skipped.
        if(ActivityManager.getInstance().getTopActivity() instanceof DeviceConnectActivity){
            return;
        }
        super.onConnectFailed(device);
    }

    @Override
    protected void onDisconnected(BluetoothDevice device) {
        if(ActivityManager.getInstance().getTopActivity() instanceof DeviceConnectActivity){
            return;
        }
        super.onDisconnected(device);
    }

    public String getDevLicense() {
        return license;
    }
}

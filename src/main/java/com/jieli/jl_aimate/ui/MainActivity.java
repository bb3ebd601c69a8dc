/*
 * Runs the app's main screen: a bottom bar switches a container between music, skills and speech
 * fragments, a navigation drawer opens connection, alarm, about and parameter screens, and a
 * record button drives speech recognition. onCreate registers callbacks with the Bluetooth RCSP
 * link, the media-player service manager, AiRcspManager, PlayControlImpl and ScoManager, and
 * onDestroy unregisters them before disconnecting and exiting the process. lastFragment holds the
 * fragment shown in the container, so each switch can replace it. radioAnimView is a recording
 * overlay that showRadioAnim creates on demand and dismissRadioAnim discards, and most voice,
 * record and SCO callbacks end by dismissing it. Play-state changes flow into updateCenterTvAnim,
 * which starts or stops the animation on the top-bar image.
 */
package com.jieli.jl_aimate.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.communicaion.VoiceInteractionCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.sco.OnScoStatsListener;
import com.jieli.ai_commonlib.sco.ScoManager;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.activitys.ParamSettingActivity;
import com.jieli.ai_commonlib.ui.fragments.DefaultBluetoothFragment;
import com.jieli.ai_commonlib.ui.fragments.DefaultSpeechFragment;
import com.jieli.ai_commonlib.ui.fragments.alarm.DefaultAlarmListFrament;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.CommonlibUtil;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.ActivityManager;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.component.callbacks.OnFragmentLifeCircle;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.SystemUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jlAI.util.IStatus;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.base.BaseActivity;
import com.jieli.jl_aimate.ui.dialog.RadioAnimView;
import com.jieli.jl_aimate.ui.entertainment.MusicDetailFragment;
import com.jieli.jl_aimate.ui.entertainment.MusicFragment;
import com.jieli.jl_aimate.ui.settings.AboutFragment;
import com.jieli.jl_aimate.ui.skills.SkillsFragment;
import com.jieli.jl_aimate.ui.widget.RecordImageButton;

public class MainActivity extends BaseActivity implements IStatus {

    private final static String TAG = "MainActivity_jl_aimate";
    private TextView tabMusic;
    private TextView tabSkill;
    private RecordImageButton mSpeechBtn;
    private DrawerLayout mDrawerLayout;
    private ImageView ivCenter;
    private NavigationView navigationView;
    /**
     * Set through setCustomBackPress; when its onBack returns true, onBackPressed stops there and
     * the double-tap exit logic is skipped.
     */
    private Jl_BaseActivity.CustomBackPress mCustomBackPress;
    /**
     * The fragment currently in R.id.container. switchSubFragment passes it to changeFragment as
     * the fragment being replaced, then overwrites it with the new one. onDestroy clears it.
     */
    private Fragment lastFragment;

    /**
     * Runs the delayed btReconnectTask; onDestroy removes all its pending callbacks so the task
     * cannot run after the activity is gone.
     */
    private Handler mHandler = new Handler();
    /**
     * Recording overlay; null whenever it is not showing, because dismissRadioAnim drops it after
     * hiding it.
     */
    private RadioAnimView radioAnimView;

    /**
     * Registered with AiRcspManager in onCreate. Starting input shows the overlay over the speech
     * button, and ending, cancelling or leaving chat mode hides it.
     */
    private VoiceInteractionCallback mVoiceInteractionCallback = new VoiceInteractionCallback() {
        @Override
        public void onStartInput(InputInfo inputInfo) {
            // The overlay is shown only when the application holds a non-empty device license;
            // otherwise a short toast reports the missing license and nothing is shown.
            if (!TextUtils.isEmpty(mApplication.getDevLicense())) {
                showRadioAnim(mSpeechBtn);
            } else {
                ToastUtil.showToastShort("设备没有授权license");
            }
        }

        @Override
        public void onStartInput(byte b) {

        }

        @Override
        public void onEndInput() {
            dismissRadioAnim();
        }

        @Override
        public void onCancelInput() {
            dismissRadioAnim();
            // Cancelling also stops the button's own recording, so a cancelled interaction does
            // not leave the button recording.
            if(mSpeechBtn != null){
                mSpeechBtn.stopRecording();
            }
        }

        @Override
        public void onExitChatMode() {
            dismissRadioAnim();
        }

        @Override
        public void onSpeexDataReceive(byte[] bytes) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Play state can change while the activity is stopped, so the top-bar animation is
        // re-synced every time the screen becomes visible.
        updateCenterTvAnim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SystemUtil.setImmersiveStateBar(getWindow(),false);

        Log.e(TAG, "------------------onCreate  deepbrain ---------------------");
        initView();
        setupDrawerContent();
        initTopBar();
        // The click goes through mOnClickListener, so the skills fragment becomes the first
        // content of the container and the bottom bar highlights it without a separate code path.
        tabSkill.performClick();
        mJL_BluetoothRcsp.registerBluetoothCallback(mJL_BluetoothRcspCallback);
        // The result of the one-off reachability check is forwarded with type 1 to the same
        // handler used for later network changes.
        NetWorkUtil.checkNetworkIsAvailable(new NetWorkUtil.NetStateCheckCallcack() {
            @Override
            public void onBack(boolean b) {
                onNetworkAvailableChange(b, 1);
            }
        });
        String mCurAddress = mApplication.getCacheDeviceAddress();
        //连接设备
        if (!(MainApplication.getApplication().getJl_bluetoothRcsp().getConnectedDevice() == null && TextUtils.isEmpty(mCurAddress))) {
            mApplication.scanDevice();
        } else {
            goToConnect();
        }
        // The four registrations below are undone in onDestroy. Callbacks fire into this activity
        // until then.
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
        AiRcspManager.getInstance().registerVoiceInteractionCallback(mVoiceInteractionCallback);
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        ScoManager.getInstance().registerOnScoStatsListener(mOnScoStatsListener);
    }

    /**
     * Rebuilds the drawer menu and tells the speech button whether it needs to record, from the
     * device's enable-config value. If isPhoneMicEnabel reports the phone mic disabled for that
     * value, the button is marked as not needing to record. Called at start-up, on connection
     * changes and when the device reports a new config.
     */
    private void initEnableConfig(int enableConfig) {
        Logcat.e(TAG, "------------------initEnableConfig 1---------------------");
        if (navigationView != null) {
            CommonlibUtil.initMune(navigationView.getMenu(), 0);
        }
        if (mSpeechBtn != null) {
            mSpeechBtn.setNotNeedRecord(!JL_BluetoothRcsp.isPhoneMicEnabel(enableConfig));
            Logcat.e(TAG, "------------------mSpeechBtn---------------------" + mSpeechBtn.isNotNeedRecord());
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed first, so no manager calls back into an activity that is being
        // torn down.
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
        AiRcspManager.getInstance().unregisterVoiceInteractionCallback(mVoiceInteractionCallback);
        ScoManager.getInstance().unregisterOnScoStatsListener(mOnScoStatsListener);
        mHandler.removeCallbacksAndMessages(null);
        // The link is disconnected and the application is released only after callbacks are gone.
        // Then super.onDestroy runs and System.exit ends the whole process, not just this screen.
        mApplication.disconnectBluetooth();
        mJL_BluetoothRcsp.unregisterBluetoothCallback(mJL_BluetoothRcspCallback);
        MainApplication.getApplication().release();
        lastFragment = null;
        super.onDestroy();
        System.exit(0);
    }

    /**
     * Window, in milliseconds, within which a second back press exits.
     */
    private static final int TIME_INTERVAL = 2000;
    private long mBackPressedTimes;

    @Override
    public void onBackPressed() {
        if (mCustomBackPress != null && mCustomBackPress.onBack()) return;
        long currentTimes = System.currentTimeMillis();
        // Example: a first press at t=10000 stores 10000 and shows the toast. A second press at
        // 11500 gives 12000 > 11500 and finishes. A second press at 12500 fails the test, so the
        // toast shows again and 12500 becomes the new reference. Because the field starts at 0,
        // the first press only toasts.
        if (mBackPressedTimes + TIME_INTERVAL > currentTimes) {
            Logcat.e(TAG, "exit app, main activity finished.");
            this.finish();
        } else {
            ToastUtil.showToastShort(R.string.double_tap_to_exit);
            mBackPressedTimes = currentTimes;
        }
    }

    private void initTopBar() {
        // The top-bar image is optional in the layout. Without it, no click handling or animation
        // is set up, and later calls guard on null.
        ivCenter = findViewById(R.id.top_center_iv);
        if (ivCenter != null) {
            ivCenter.setOnClickListener(mOnClickListener);
            updateCenterTvAnim();
        }
    }

    /**
     * Shared by both tabs and the top-bar image. The view is identified by reference comparison,
     * so it only acts for those three views.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;

            if (v == tabMusic) {
                // The music tab opens only with a connected device. Otherwise a toast is shown and
                // the current fragment stays.
                if (mJL_BluetoothRcsp.getConnectedDevice() == null){
                    ToastUtil.showToastShort(R.string.bt_not_connect_device);
                }else {
                    switchSubFragment("music");
                    showMusicDetailBtn();
                }
            } else if (v == tabSkill) {
                switchSubFragment("skills");
                hideMusicDetailBtn();
            } else if (v == ivCenter) {
                toMusicDetailFragment();
            }
        }
    };

    /**
     * Views must be found before listeners are attached. initEnableConfig runs last because it
     * uses mSpeechBtn and the drawer menu.
     */
    private void initView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        tabMusic = findViewById(R.id.tab_music);
        tabSkill = findViewById(R.id.tab_skill);
        mSpeechBtn = findViewById(R.id.bottom_center);

        tabMusic.setOnClickListener(mOnClickListener);

        mSpeechBtn.setRecordButtonListener(mRecordButtonListener);

        tabSkill.setOnClickListener(mOnClickListener);
        // Applies the device's current enable config at once, before any config callback arrives.
        initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
    }

    private void setupDrawerContent() {
        if (navigationView == null) return;
        navigationView.refreshDrawableState();
        navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        refreshNav();
    }

    private void refreshNav() {
        if (navigationView != null) {
            // Uses fixed menu positions 0 and 3, so the drawer menu must contain at least four
            // items or getItem throws.
            navigationView.getMenu().getItem(0).setTitle(getString(R.string.device_connection));
            navigationView.getMenu().getItem(3).setVisible(false);
        }
    }

    /**
     * Each selection closes the drawer and returns true, so the item counts as handled even for
     * ids not in the switch.
     */
    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.connect_device:
                    goToConnect();
                    break;
                case R.id.alarm:
                    gotoAlarmList();
                    break;
                case R.id.about:
                    goToAbout();
                    break;
                case R.id.param:
                    if (mJL_BluetoothRcsp.getConnectedDevice() != null){
                        // Request code 546 is the one onActivityResult matches to handle the
                        // return from the parameter screen.
                        startActivityForResult(new Intent(MainActivity.this, ParamSettingActivity.class), 546);
                    }else {
                        ToastUtil.showToastShort("未连接设备");
                    }
                    break;
                default:
                    break;
            }
            mDrawerLayout.closeDrawer(Gravity.START);
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts on any result code for 546. With a non-empty license it rebuilds the speech AI
        // manager and asks the device for its enable config with a null callback. With an empty
        // license it only shows a toast.
        if (requestCode == 546) {
            Log.e(tag, "----------onActivityResult---------");
            MainApplication application = (MainApplication) getApplication();
            if (!TextUtils.isEmpty(application.getDevLicense())) {
                application.initSpeechAiManager(application.getDevLicense());
                mApplication.getJl_bluetoothRcsp().getFunEnableConfig(null);
            } else {
                ToastUtil.showToastShort("license长度为空");
            }
        }
    }

    private void gotoAlarmList() {
        // Opens the alarm list inside FragmentContainerActivity, identified by the fragment
        // class's simple name.
        FragmentContainerActivity.toFragmentByTag(this, DefaultAlarmListFrament.class.getSimpleName());
    }

    @Override
    public void setCustomBackPress(Jl_BaseActivity.CustomBackPress customBackPress) {
        this.mCustomBackPress = customBackPress;
    }

    /**
     * Reuses the fragment already registered under the tag when it has the expected type, or else
     * creates one. An unknown tag keeps whatever the lookup returned, so it may still be switched
     * to if it exists. updateBottomBar ignores tags it does not know.
     */
    private void switchSubFragment(String tag) {
        if (TextUtils.isEmpty(tag))
            return;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        switch (tag) {
            case "music":
                if (fragment == null || !(fragment instanceof MusicFragment)) {
                    fragment = MusicFragment.newInstance();
                }
                break;
            case "skills":
                if (fragment == null || !(fragment instanceof SkillsFragment)) {
                    fragment = SkillsFragment.newInstance();
                }
                break;

            case "speech":
                if (fragment == null || !(fragment instanceof DefaultSpeechFragment)) {
                    fragment = DefaultSpeechFragment.newInstance();
                    ((DefaultSpeechFragment) fragment).setOnFragmentLifeCircle(mOnFragmentLifeCircle);
                }
                break;
        }

        if (fragment != null) {
            if (lastFragment != null) {
                // With a previous fragment, the four-argument changeFragment swaps from it to the
                // new one. On the first switch there is nothing to replace, so the three-argument
                // form is used.
                changeFragment(R.id.container, lastFragment, fragment, tag);
            } else {
                changeFragment(R.id.container, fragment, tag);
            }
            lastFragment = fragment;
        }

        updateBottomBar(tag);
    }

    /**
     * Sets up the activity's top bar when the speech fragment appears: a drawer button on the
     * left, a title in the center, and the right and center views hidden.
     */
    private OnFragmentLifeCircle mOnFragmentLifeCircle = new OnFragmentLifeCircle() {

        @Override
        public void onActivityCreated(Fragment fragment, Activity activity) {
            super.onActivityCreated(fragment, activity);
            Logcat.e(tag, "---------------------onActivityCreated--------------");
            if (fragment instanceof DefaultSpeechFragment) {
                // Delegates to onShow, so the first display of the speech fragment gets the same
                // top-bar setup as later displays.
                onShow(fragment, activity);

            }
        }

        @Override
        public void onShow(Fragment fragment, Activity activity) {
            super.onShow(fragment, activity);
            Logcat.e(tag, "---------------------onShow--------------");
            if (activity == null)
                return;

            if (fragment instanceof DefaultSpeechFragment) {
                ImageView ivLeft = activity.findViewById(R.id.top_left_view);
                TextView tvTitle = activity.findViewById(R.id.top_center_tv);
                // All three views must exist. If any is missing, the top bar is left untouched.
                if (ivLeft != null && mDrawerLayout != null && tvTitle != null) {
                    ivLeft.setVisibility(View.VISIBLE);
                    ivLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDrawerLayout.openDrawer(Gravity.START);
                        }
                    });

                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.speech_record));

                    // These two views are looked up without a null check, so the layout must
                    // contain them whenever the branch above runs.
                    activity.findViewById(R.id.top_right_view).setVisibility(View.GONE);
                    activity.findViewById(R.id.top_center_view).setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Sets the selected icon on the active tab and resets the others. The speech button counts as
     * the third tab, through updateSpeechBtnStatues.
     */
    private void updateBottomBar(String showTag) {
        if (TextUtils.isEmpty(showTag))
            return;

        switch (showTag) {
            case "music":
                showMusicDetailBtn();
                tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music_selected, 0, 0);
                updateSpeechBtnStatues(false);
                tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills, 0, 0);
                break;

            case "skills":
                hideMusicDetailBtn();
                tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music, 0, 0);
                updateSpeechBtnStatues(false);
                tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills_selected, 0, 0);
                break;

            case "speech":
                hideMusicDetailBtn();
                tabMusic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_music, 0, 0);
                updateSpeechBtnStatues(true);
                tabSkill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_skills, 0, 0);
                break;
        }
    }

    private void updateSpeechBtnStatues(boolean selected) {
        // true shows the selected speech icon, false the normal one.
        mSpeechBtn.setImageResource(selected ? R.mipmap.ic_jl_selected : R.mipmap.ic_jl);
    }

    /*------------------------------------MusicDetailBtn start -----------------------------*/
    public void showMusicDetailBtn() {
        Logcat.e(TAG, "----------------" + (ivCenter.getTag() != null ? ivCenter.getTag().toString() : "") + "------------");
        // When the image's tag equals the music-library string, the button is hidden rather than
        // shown. Any other tag, or none, makes it visible.
        if (ivCenter != null && ivCenter.getTag() != null && ivCenter.getTag().equals(getString(R.string.music_lib))) {
            hideMusicDetailBtn();
        } else {
            ivCenter.setVisibility(View.VISIBLE);
        }
    }

    public void hideMusicDetailBtn() {
        Logcat.e(TAG, "---------hideMusicDetailBtn-----");
    }
    /*------------------------------------MusicDetailBtn end -----------------------------*/


    private void goToConnect() {
        // Opens the Bluetooth connection screen inside FragmentContainerActivity, chosen by
        // fragment class name.
        FragmentContainerActivity.toFragmentByTag(this, DefaultBluetoothFragment.class.getSimpleName());
    }

    private void toMusicDetailFragment() {
        // GenericActivity receives the fragment to host as the simple class name under the
        // "fragment_tag" extra.
        Intent intent = new Intent(this, GenericActivity.class);
        intent.putExtra("fragment_tag", MusicDetailFragment.class.getSimpleName());
        startActivity(intent);
    }

    private void updateCenterTvAnim() {
        if (ivCenter != null) {
            try {
                // If the image's drawable is not an AnimationDrawable, the cast throws, and the
                // catch below only prints the stack trace.
                AnimationDrawable animationDrawable = (AnimationDrawable) ivCenter.getDrawable();
                if (animationDrawable != null) {
                    // The animation runs while PlayControlImpl reports playback and stops
                    // otherwise.
                    if (PlayControlImpl.getInstance().isPlay()) {
                        animationDrawable.start();
                    } else {
                        animationDrawable.stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only play-state changes affect this screen; title and artist changes are just logged.
     */
    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onFailed(String s) {

        }

        @Override
        public void onCoverChange(Bitmap bitmap) {

        }

        @Override
        public void onTitleChange(String s) {
            Logcat.i(TAG, "----------------------onTitleChange----------" + s);
        }

        @Override
        public void onArtistChange(String s) {
            Logcat.i(TAG, "----------------------onTitleChange----------" + s);
        }

        @Override
        public void onDurationTimeChange(int i) {

        }

        @Override
        public void onCurrentTimeChange(int i) {

        }

        @Override
        public void onValumeChange(int i, int i1) {

        }

        @Override
        public void onDownloadStateChange(boolean b) {

        }

        @Override
        public void onPlayStateChange(boolean b) {
            // Keeps the top-bar animation in step with the player.
            updateCenterTvAnim();
        }

        @Override
        public void onPlayModeChange(JL_PlayMode jl_playMode) {

        }

        @Override
        public void onModeChange(int mode) {

        }

    };

    /**
     * Reacts to RCSP connection changes; its body switches on the status value.
     */
    private JL_BluetoothRcspCallback mJL_BluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);

            // For a non-zero status it reloads the enable config and pauses speech-AI audio. For
            // status 0 it schedules btReconnectTask in 1000 ms, removing any pending copy first,
            // so repeated events leave just one scheduled run.
            if (status != 0) {
                initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
                if (MainApplication.getApplication() != null && MainApplication.getApplication().getSpeechAiHandler() != null) {
                    MainApplication.getApplication().getSpeechAiHandler().pauseAudioPlay();
                }
            } else {
                mHandler.removeCallbacks(btReconnectTask);
                mHandler.postDelayed(btReconnectTask, 1000);
            }
            // Every status refreshes the drawer and returns the container to the skills fragment.
            // Example: status 2 takes the non-zero branch and also hides the recording overlay.
            refreshNav();
            switchSubFragment("skills");
            if (status == 2) {
                dismissRadioAnim();
            }
        }

        @Override
        public void onFunEnableConfigCallback(int flag) {//设备属性发生变化的回调
            super.onFunEnableConfigCallback(flag);
            initEnableConfig(mJL_BluetoothRcsp.getStateInfos().enableConfig);
        }
    };

    /**
     * Clears queued recognition paths, then resumes speech-AI playback. It does nothing if the
     * application or its speech handler is missing.
     */
    private Runnable btReconnectTask = new Runnable() {
        @Override
        public void run() {
            if (mApplication == null || mApplication.getSpeechAiHandler() == null)
                return;
            AsrQueue.getInstance().clear();
            mApplication.getSpeechAiHandler().resumePlay();
        }
    };

    /**
     * Callbacks from the record button: a short tap opens the speech fragment, and a recording
     * lifecycle drives the overlay and the speech AI manager.
     */
    private RecordImageButton.RecordButtonListener mRecordButtonListener = new RecordImageButton.RecordButtonListener() {
        @Override
        public void onClick() {
            // The speech fragment opens only with a connected device; otherwise a toast is shown.
            if (mApplication.isDeviceConnected()) {
                hideMusicDetailBtn();
                switchSubFragment("speech");
            } else {
                ToastUtil.showToastShort(R.string.bt_not_connect_device);
            }
        }

        @Override
        public void onLongClick() {
            Logcat.i(TAG, "onLongClick -- > ");
        }

        @Override
        public void onLongClickFinish() {
            // Releasing a long press hides the overlay and stops recognition when a speech AI
            // manager exists.
            dismissRadioAnim();
            if (MainApplication.getApplication().getSpeechAiManager() != null) {
                MainApplication.getApplication().getSpeechAiManager().stopAsr();
            }
        }

        @Override
        public void onRecordStart() {
            Logcat.i(TAG, "onRecordStart -- > path : ");

            // Without a speech AI manager the recording start is only reported by a toast. No
            // overlay is shown and playback is not paused.
            if (mApplication.getSpeechAiManager() == null) {
                ToastUtil.showToastShort("请连接设备！");
                return;
            }
            // The overlay is shown and audio playback paused, so the user's voice is recorded
            // without playback in the background.
            showRadioAnim(mSpeechBtn);
            MainApplication.getApplication().getSpeechAiHandler().pauseAudioPlay();
        }

        @Override
        public void onRecordEnd(String path) {
            Logcat.i(TAG, "onRecordEnd -- > path : " + path);
            if (!TextUtils.isEmpty(path) && mApplication.getSpeechAiManager() != null) {
                // Any running ASR is cancelled before the new file is recognised, and the path is
                // then queued. An empty or null path, or no speech AI manager, skips both steps, and
                // the animation is dismissed either way.
                MainApplication.getApplication().getSpeechAiManager().cancelAsr();
                MainApplication.getApplication().getSpeechAiManager().startAsr(path);
                AsrQueue.getInstance().put(path);
            }
            dismissRadioAnim();
        }

        @Override
        public void onRecordError(int code, String des) {
            // The error code and description are combined into one message for both the log and a
            // toast.
            String errInfo = "错误码：" + code + ",错误描述: " + des;
            Logcat.i(TAG, "onRecordError -- >  " + errInfo);
            ToastUtil.showToastShort(errInfo);
            dismissRadioAnim();
        }
    };
    /**
     * Once the media-player service binds, this re-registers the play-control callback and
     * re-syncs the animation with the player's current state.
     */
    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer jl_mediaPlayer, ComponentName componentName) {
            PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
            updateCenterTvAnim();
        }

        @Override
        public void onFailed(ComponentName componentName) {

        }
    };

    @Override
    protected void onNetworkAvailableChange(boolean isNetAvailable, int type) {
        super.onNetworkAvailableChange(isNetAvailable, type);
    }

    private void goToAbout() {
        // Opens the about screen in GenericActivity, chosen by fragment class name.
        Intent intent = new Intent(this, GenericActivity.class);
        intent.putExtra("fragment_tag", AboutFragment.class.getSimpleName());
        startActivity(intent);
    }

    /**
     * 显示录音动画
     */
    private void showRadioAnim(View view) {
        // A null anchor shows nothing. The overlay is built with the application context and
        // attached to the decor view of the activity ActivityManager reports as current, which may
        // not be this one. With no current activity the overlay is created but not shown.
        if (view == null)
            return;

        if (radioAnimView == null) {
            radioAnimView = new RadioAnimView(this.getApplicationContext());
        }

        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null)
            return;

        radioAnimView.showView(activity.getWindow().getDecorView());
    }

    /**
     * 隐藏录音动画
     */
    private void dismissRadioAnim() {
        // Dropping the reference makes the next showRadioAnim build a new overlay. When no overlay
        // exists, the call does nothing.
        if (radioAnimView != null) {
            radioAnimView.dismissView();
            radioAnimView = null;
        }
    }

    /**
     * When SCO audio stops, the recording overlay is hidden.
     */
    private OnScoStatsListener mOnScoStatsListener = new OnScoStatsListener(){

        @Override
        public void onStoped() {
            super.onStoped();
            dismissRadioAnim();
        }
    };

}

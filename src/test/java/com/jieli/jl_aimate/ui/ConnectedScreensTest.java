package com.jieli.jl_aimate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.DeviceConnectActivity;
import com.jieli.ai_commonlib.ui.activitys.ParamSettingActivity;
import com.jieli.ai_commonlib.ui.fragments.DefaultSpeechFragment;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.component.ActivityManager;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.entertainment.MusicFragment;
import com.jieli.jl_aimate.ui.entertainment.deepbrain.SkillsX5WebFragment;
import com.jieli.jl_aimate.ui.entertainment.oldtree.DiscoveryFragment;
import com.jieli.host.Host;
import com.jieli.speaker.SpeakerStandIn;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The pages MainActivity opens once the speaker stand-in is connected, as a user opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScreensTest {

    private MainApplication app;
    private SpeakerStandIn spk;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws IOException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        spk = Host.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        // Discards the activity started while MainActivity launched, so that select later returns
        // only the intent started by the drawer item.
        shadowOf(main).getNextStartedActivity();
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Forty rounds with no stop condition: about 400 ms of real time and 2000 ms of looper time.
     */
    private static void idle() {
        waitFor(40, () -> false);
    }

    /** Runs the main looper while the speaker's and the cloud's replies come in, until done holds. */
    private static boolean waitFor(int rounds, BooleanSupplier done) {
        // Each round sleeps 10 ms so other threads can post their replies, then runs 50 ms of
        // looper time. The check runs before each round, so a condition that already holds costs
        // no time.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private void connect() {
        app.connectToBleDevice(spk.ble);
        idle();
    }

    /**
     * Acts as if the drawer item with menuId was tapped and returns the activity intent that this
     * started, or null if none was.
     */
    private Intent select(int menuId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The skills tab holds its current page in a child container, so the page is looked up there
     * rather than in the activity's own fragment manager.
     */
    private Fragment skillsPage() {
        Fragment skills = main.getSupportFragmentManager().findFragmentByTag("skills");
        return skills.getChildFragmentManager().findFragmentById(R.id.skills_container);
    }

    @Test
    public void drawerOpensConnectPageWhereATapConnects() {
        Intent intent = select(R.id.connect_device);
        assertEquals(DeviceConnectActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup().get();
        spk.advertise();
        idle();
        ListView list = page.findViewById(R.id.bt_device_list);
        // Items are laid out by hand, because nothing draws the list under Robolectric; the row
        // whose text holds the speaker's address is the one tapped.
        shadowOf(list).populateItems();
        int pos = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().contains(SpeakerStandIn.BLE_ADDRESS)) pos = i;
        }
        shadowOf(list).performItemClick(pos);
        assertTrue(waitFor(200, () -> app.getJl_bluetoothRcsp().getConnectedDevice() != null));
        assertEquals(spk.ble, app.getJl_bluetoothRcsp().getConnectedDevice());
        assertEquals("已连接：AI Speaker BLE", ((TextView) page.findViewById(R.id.bt_status)).getText().toString());
        // Connecting from this page leaves it open on top, instead of returning to MainActivity.
        assertTrue(ActivityManager.getInstance().getTopActivity() instanceof DeviceConnectActivity);
    }

    @Test
    public void connectPageTapDisconnectsOrSwitchesToTheTappedDevice() {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:19:08:30:00:B1");
        shadowOf(other).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(other).setName("Other");
        // it answers no connection
        shadowOf(other).setGattConnectionInterceptor(g -> new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0));
        Activity page = Robolectric.buildActivity(DeviceConnectActivity.class, select(R.id.connect_device)).setup().get();
        idle();
        ListView list = page.findViewById(R.id.bt_device_list);
        TextView status = page.findViewById(R.id.bt_status);
        // The scan order of the two devices is not fixed, so the speaker's row is found first and
        // the other row is 1 - speaker.
        int speaker = list.getItemAtPosition(0).equals(spk.ble) ? 0 : 1;
        shadowOf(list).performItemClick(speaker);
        assertTrue(waitFor(200, () -> spk.ble.equals(app.getJl_bluetoothRcsp().getConnectedDevice())));
        // Tapping the device that is connected disconnects it, and the status text goes back to
        // the tap prompt.
        shadowOf(list).performItemClick(speaker);
        idle();
        assertNull(app.getJl_bluetoothRcsp().getConnectedDevice());
        assertEquals("点击设备进行连接", status.getText().toString());
        shadowOf(list).performItemClick(speaker);
        assertTrue(waitFor(200, () -> spk.ble.equals(app.getJl_bluetoothRcsp().getConnectedDevice())));
        // Tapping another device drops the speaker and tries the other one. Its failure is shown,
        // nothing is connected afterwards, and the speaker counted only its two connects.
        shadowOf(list).performItemClick(1 - speaker);
        assertTrue(waitFor(200, () -> "连接失败：Other".equals(status.getText().toString())));
        assertNull(app.getJl_bluetoothRcsp().getConnectedDevice());
        assertEquals(2, spk.connectAttempts);
    }

    @Test
    public void speakerLeavingChatModeIsToasted() {
        connect();
        spk.exitChat();
        idle();
        assertEquals("语音输入等待超时", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicTabControlsTheSpeakerAndCentreImageOpensDetail() {
        spk.mode = SpeakerStandIn.MUSIC;
        connect();
        assertTrue(waitFor(200, () -> skillsPage() instanceof SkillsX5WebFragment && app.getJl_bluetoothRcsp().isDeviceMusicMode()));
        main.findViewById(R.id.tab_music).performClick();
        idle();
        Fragment music = main.getSupportFragmentManager().findFragmentByTag("music");
        assertTrue(music instanceof MusicFragment && music.isVisible());
        ImageView centre = main.findViewById(R.id.top_center_iv);
        assertEquals(View.VISIBLE, centre.getVisibility());
        // The centre image's animation shows whether the speaker is playing, as the next and play
        // checks below show.
        AnimationDrawable anim = (AnimationDrawable) centre.getDrawable();
        TextView mode = music.getView().findViewById(R.id.music_mode);
        // Each tap sends the next play mode to the speaker, and the label changes only once the
        // speaker's reply arrives.
        mode.performClick();
        assertTrue(waitFor(200, () -> "设备循环".equals(mode.getText().toString())));
        mode.performClick();
        assertTrue(waitFor(200, () -> "单曲循环".equals(mode.getText().toString())));
        TextView title = music.getView().findViewById(R.id.music_title);
        music.getView().findViewById(R.id.music_next).performClick();
        assertTrue(waitFor(200, () -> title.length() > 0 && spk.playing && anim.isRunning()));
        music.getView().findViewById(R.id.music_play).performClick();
        assertTrue(waitFor(200, () -> !spk.playing && !anim.isRunning()));
        // Tapping the centre image starts the detail page, which is built from that intent and
        // shows the current title.
        centre.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GenericActivity detail = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        assertEquals("正在播放", ((TextView) detail.findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals(title.getText().toString(), ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
    }

    @Test
    public void skillsPageBuiltAgainLoadsHomeFollowsTheLinkAndKeepsItsHistory() {
        connect();
        assertTrue(waitFor(200, () -> skillsPage() instanceof SkillsX5WebFragment));
        Fragment page = skillsPage();
        FragmentManager fm = page.getFragmentManager();
        // Detaching and attaching again destroys and rebuilds the page's view, which must then
        // load the home page again.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        WebView web = page.getView().findViewById(R.id.mWebView);
        // The page's WebView wraps a system WebView, whose shadow records the URLs that were
        // loaded.
        ShadowWebView system = shadowOf((android.webkit.WebView) web.getView());
        String home = ((com.jieli.ai.deepbrain.SpeechAiManager) app.getSpeechAiManager()).getSkillHomePage();
        assertEquals(home, system.getLastLoadedUrl());
        // Refusing later connections keeps the dropped link from being restored, so the page shows
        // its disconnected tip.
        spk.refuseConnections(9);
        spk.dropLink();
        idle();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tv_device_connected_tip).getVisibility());
        // as a pager builds it again from its saved state
        system.pushEntryToHistory(home);
        system.pushEntryToHistory("about:blank");
        Fragment again = SkillsX5WebFragment.newInstance();
        // The state saved from the old page, including the two history entries pushed above, is
        // restored into a new instance, which must then be able to go back.
        again.setInitialSavedState(fm.saveFragmentInstanceState(page));
        fm.beginTransaction().replace(R.id.skills_container, again).commitNow();
        assertTrue(again.getView().<WebView>findViewById(R.id.mWebView).canGoBack());
    }

    @Test
    public void speechButtonOpensConversation() {
        connect();
        main.findViewById(R.id.bottom_center).performClick();
        idle();
        Fragment speech = main.getSupportFragmentManager().findFragmentByTag("speech");
        assertTrue(speech instanceof DefaultSpeechFragment && speech.isVisible());
        assertEquals("对话记录", ((TextView) main.findViewById(R.id.top_center_tv)).getText().toString());
        RecordUtil.getInstance().addRecord(0, "我", "今天天气", System.currentTimeMillis());
        ListView list = speech.getView().findViewById(R.id.speech_list);
        shadowOf(list).populateItems();
        TextView last = (TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("我：今天天气", last.getText().toString());
    }

    @Test
    public void paramPageRebuildsSpeechStackOnReturn() {
        connect();
        assertTrue(waitFor(200, () -> skillsPage() instanceof SkillsX5WebFragment));
        // the device's feature config shows the drawer's parameter item
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.param).isVisible());
        select(R.id.param);
        // The parameter page is started for a result, so its intent comes from the for-result
        // list.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ParamSettingActivity page = Robolectric.buildActivity(ParamSettingActivity.class, intent).setup().get();
        page.<TextView>findViewById(R.id.param_enable_app).performClick();
        page.<RadioGroup>findViewById(R.id.param_nlp).check(R.id.param_nlp_0);
        page.findViewById(R.id.param_save).performClick();
        assertTrue(page.isFinishing() && shadowOf(page).getResultCode() == Activity.RESULT_OK);
        assertEquals(0, ParamSettings.getInstance().getNlpPlatform());
        // The result is delivered to MainActivity by hand, and pausing and resuming it rebuilds
        // the speech stack with oldtree on platform 0.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        idle();
        assertTrue(app.getSpeechAiManager() instanceof com.jieli.jl_ai_oldtree.SpeechAiManager);
        assertTrue(skillsPage() instanceof DiscoveryFragment);
        // the discovery page's request ends in this test, not in the next one
        waitFor(200, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "获取主页资源".equals(t.getName())));
        idle();
    }

    @Test
    public void withoutLicenceParamReturnAndHeldSpeechButtonOnlyToast() {
        // The licence request is refused, so the app has no licence and builds no speech manager.
        spk.failNext(0x82);
        connect();
        assertNull(app.getDevLicense());
        select(R.id.param);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returning from the parameter page without a licence only gives a toast and does not
        // build a speech manager.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("license长度为空", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSpeechAiManager());
        assertFalse(skillsPage() instanceof SkillsX5WebFragment);
        // a held speech button records, and its file goes nowhere
        View button = main.findViewById(R.id.bottom_center);
        long t = SystemClock.uptimeMillis();
        // A press held for 1500 ms of event time, with about 30 rounds of looper time in between,
        // so the button counts as held.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(30, () -> false);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("请连接设备！", ShadowToast.getTextOfLatestToast());
    }
}

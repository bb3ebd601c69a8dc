/*
 * Drives MainActivity under Robolectric with no speaker attached. Each test gets a freshly set-up
 * activity whose posted start-up work has already run, then acts through views, drawer items or
 * back presses. It checks fragments, toasts and the next started activity. select() is the shared
 * path for drawer items and returns whatever activity the item started.
 */
package com.jieli.jl_aimate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.DeviceConnectActivity;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;
import com.jieli.jl_aimate.ui.entertainment.oldtree.DiscoveryFragment;
import com.jieli.jl_aimate.ui.skills.SkillsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity as a user starts it with no speaker connected: the skills page, the drawer's
 * pages and the gates. MainActivity is never destroyed (its onDestroy ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Rebuilt before every test by start(), so tests share no activity state.
     */
    private MainActivity main;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // before the looper is drained.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup, including the launch of the connect screen
        // that the first test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes and returns a recorded started-activity intent. It is null only when the item
     * started nothing and no earlier start is left unconsumed.
     */
    private Intent select(int menuId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the menu's item-selected handling as a tap would; flag 0
        // asks for nothing extra.
        nav.getMenu().performIdentifierAction(menuId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startShowsSkillsPageAndOpensConnectScreen() {
        // The skills page is found by its tag; isVisible also requires it to be added, attached
        // and not hidden.
        Fragment skills = main.getSupportFragmentManager().findFragmentByTag("skills");
        assertTrue(skills instanceof SkillsFragment && skills.isVisible());
        // The skills page hosts the discovery page in its own child container from the start.
        assertTrue(skills.getChildFragmentManager().findFragmentById(R.id.skills_container) instanceof DiscoveryFragment);
        assertEquals("设备连接", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0).getTitle());
        // Drawer item 3 starts out hidden.
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(3).isVisible());
        // With no speaker, the connect screen is opened without any user action.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceConnectActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutSpeakerMusicSpeechAndParamStayClosed() {
        // Consumes the connect-screen intent left by start, so select(R.id.param) below can return
        // null.
        shadowOf(main).getNextStartedActivity();
        // The music tab is refused with a toast asking to connect a device first.
        main.findViewById(R.id.tab_music).performClick();
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
        // The centre button is refused too: neither the music nor the speech fragment is ever
        // added.
        main.findViewById(R.id.bottom_center).performClick();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("music"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("speech"));
        // The param item starts nothing and shows its own not-connected toast instead.
        assertNull(select(R.id.param));
        assertEquals("未连接设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceLeaves() {
        // The first press only shows the press-again toast; a second press right after finishes
        // the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerOpensAbout() {
        Intent intent = select(R.id.about);
        // Building GenericActivity from the drawer's intent renders the about page it describes.
        GenericActivity about = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        assertEquals("关于", ((TextView) about.findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void drawerOpensAlarmListAndLongPressDeletes() {
        // The alarm, set an hour ahead, is stored before the page opens, through the same manager
        // instance the page reads.
        AlarmDBManager db = AlarmDBManager.getInstance(main);
        db.add(System.currentTimeMillis() + 3600_000L, "开会");
        Intent intent = select(R.id.alarm);
        assertEquals(FragmentContainerActivity.class.getName(), intent.getComponent().getClassName());
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.alarm_list);
        // populateItems lays the adapter's rows out as children, so getChildAt(0) exists.
        shadowOf(list).populateItems();
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith("开会"));
        // Calls the long-press listener directly at position 0; the delete must reach both the
        // adapter and the database.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.queryAlarmList(0, 0).isEmpty());
    }
}

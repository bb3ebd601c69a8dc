package com.jieli.jl_aimate.ui.entertainment.oldtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.host.Host;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.audio.media_player.Music;
import com.jieli.cloud.CloudStandIn;
import com.jieli.cloud.OldtreeCatalogue;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jl_aimate.ui.widget.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The discovery page, a category's album pages and an album's songs, from the oldtree catalogue. */
@RunWith(RobolectricTestRunner.class)
public class OldtreePagesTest {
    /**
     * The pages reload on this broadcast after a network change.
     */
    private static final String NETWORK_CHANGE = "com.jieli.aimate.change_network_mode";
    private final AtomicInteger mainPages = new AtomicInteger();
    /**
     * Kept so a test can drive the activity through pause, stop, restart, start and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Category 1 has 45 albums (pages of 20: pageSum 3), the first with 25 songs; category 2 has one. */
    private static String catalogue() {
        // For a in 1..46, classId is a/46+1: 1 for albums 1 to 45 and 2 for album 46. best is
        // a%45==1, which holds for albums 1 and 46. Album ids run 1001 to 1046, and song ids are
        // a*100+s, so album 1 holds 101 to 125.
        StringBuilder albums = new StringBuilder();
        for (int a = 1; a <= 46; a++) {
            StringBuilder songs = new StringBuilder();
            // Only album 1 gets 25 songs, enough for two pages of 20 (20 then 5); every other
            // album gets one.
            for (int s = 1; s <= (a == 1 ? 25 : 1); s++) {
                // Every entry but the first is prefixed with a comma, so the joined text is a
                // valid JSON array.
                songs.append(String.format("%s{\"id\":%d,\"title\":\"歌%d\"}", s > 1 ? "," : "", a * 100 + s, s));
            }
            albums.append(String.format("%s{\"id\":%d,\"classId\":%d,\"best\":%b,\"title\":\"专辑%d\","
                    + "\"author\":\"作者\",\"info\":\"简介\",\"songs\":[%s]}",
                    a > 1 ? "," : "", 1000 + a, a / 46 + 1, a % 45 == 1, a, songs));
        }
        return "{\"categories\":[{\"id\":1,\"title\":\"儿歌\"},{\"id\":2,\"title\":\"故事\"}],\"albums\":[" + albums + "]}";
    }

    /**
     * Polls up to 300 rounds. Each round runs main-looper work due within the next 50 ms, then
     * sleeps 20 ms so background loads can progress. It fails through assertTrue if the condition
     * still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Scrolls to the end of a paged list until it shows that no page is left. */
    private static void loadToEnd(RecyclerView list) throws InterruptedException {
        waitFor(() -> {
            // Scrolling to the last item triggers load-more; this repeats every round because each
            // loaded page moves the end.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // The end view exists and shows only once the adapter has been told that no page is
            // left.
            View end = list.findViewById(R.id.load_more_load_end_view);
            return end != null && end.isShown();
        });
    }

    /** Runs the main looper, then waits without it until no discovery request is under way. */
    private static void discoveryRequestsDone() throws InterruptedException {
        // Idles first so requests posted to the main looper are started before the thread check.
        shadowOf(Looper.getMainLooper()).idle();
        // Discovery requests run on threads with this name; the loop waits until none is alive.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "获取主页资源".equals(t.getName()))) {
            Thread.sleep(10);
        }
    }

    @Before
    public void start() throws Exception {
        // addHandler replaces the /oldtree context, so this catalogue overrides the one start()
        // registers by default.
        OldtreeCatalogue oldtree = new OldtreeCatalogue(catalogue());
        CloudStandIn.start().addHandler("/oldtree", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/mainpage")) mainPages.incrementAndGet();
            oldtree.handle(exchange);
        });
        // Built only after the handler is in place, so the discovery page's first request hits
        // this catalogue.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the connect-screen intent, so later getNextStartedActivity calls see only the
        // pages these tests open.
        shadowOf(main).getNextStartedActivity();
        ParamSettings.getInstance().setEnableAppParam(true);
        ParamSettings.getInstance().setNlpPlatform(0);
        MainApplication.getApplication().initSpeechAiManager("");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void discoveryCategoryAlbumAndPlay() throws Exception {
        GridView grid = main.findViewById(R.id.discovery_album_grid_view);
        // Two categories give two grid cells.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("非法设备！", ((TextView) main.findViewById(R.id.tv_device_status_tip)).getText().toString());
        // With no speaker, the invalid-device tip shows and the scroll layout stays invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.scroll_layout).getVisibility());
        ViewGroup banner = main.findViewById(R.id.discovery_banner);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        HorizontalListView strip = main.findViewById(R.id.discovery_music_type_view);
        assertEquals(2, strip.getChildCount());

        // Tapping the first category starts GenericActivity with that category's album list,
        // titled by the category.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        GenericActivity listPage = Robolectric.buildActivity(GenericActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("儿歌", ((TextView) listPage.findViewById(R.id.top_bar_title)).getText().toString());
        RecyclerView albums = listPage.findViewById(R.id.album_list_view);
        assertEquals(3, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        BaseQuickAdapter adapter = (BaseQuickAdapter) albums.getAdapter();
        // The first page holds 20 of category 1's 45 albums.
        waitFor(() -> adapter.getData().size() == 20);
        listPage.sendBroadcast(new Intent(NETWORK_CHANGE)); // a loaded page is not fetched again
        // 45 albums at 20 per page arrive as 20, 20 and 5, which is pageSum 3.
        loadToEnd(albums); // load more on reaching the end, until pageSum
        assertEquals(45, adapter.getData().size());
        assertNull(ShadowToast.getTextOfLatestToast()); // no request past pageSum

        albums.scrollToPosition(0);
        // Advancing the looper lays out position 0 again, so it has a view holder to click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        albums.findViewHolderForAdapterPosition(0).itemView.performClick();
        GenericActivity albumPage = Robolectric.buildActivity(GenericActivity.class,
                shadowOf(listPage).getNextStartedActivity()).setup().get();
        assertEquals("专辑1", ((TextView) albumPage.findViewById(R.id.album_title)).getText().toString());
        RecyclerView songs = albumPage.findViewById(R.id.album_view);
        BaseQuickAdapter songAdapter = (BaseQuickAdapter) songs.getAdapter();
        // The album's 25 songs arrive as 20, then 5 after loadToEnd.
        waitFor(() -> songAdapter.getData().size() == 20);
        albumPage.sendBroadcast(new Intent(NETWORK_CHANGE));
        loadToEnd(songs);
        assertEquals(25, songAdapter.getData().size());
        songs.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 2 is the third song, 歌3.
        songs.findViewHolderForAdapterPosition(2).itemView.performClick();
        List<Music> played = MainApplication.getApplication().getJL_MusicPlayer().getData();
        // The player receives the adapter's own list, not a copy, and marks the clicked entry
        // selected.
        assertSame(songAdapter.getData(), played);
        assertEquals("歌3", MainApplication.getApplication().getJL_MusicPlayer().getCurrentMusicName());
        assertTrue(played.get(2).isSelected());
    }

    @Test
    public void standInDownShowsLoadFailedThenRetriesOnNetworkChange() throws Exception {
        // Points the oldtree API at localhost port 1, where nothing is expected to listen, until
        // the failure toast appears.
        System.setProperty("oldtree.api", "http://127.0.0.1:1/oldtree");
        try {
            waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("oldtree.api");
        }
        GridView grid = main.findViewById(R.id.discovery_album_grid_view);
        main.sendBroadcast(new Intent(NETWORK_CHANGE));
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }

    @Test
    public void discoveryBackFromBackgroundLoadsOncePerBroadcastAndDropsResultsOnceRemoved() throws Exception {
        GridView grid = main.findViewById(R.id.discovery_album_grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Lets the first load and any in-flight requests finish, so the counter is stable before
        // the baseline.
        discoveryRequestsDone();
        // A full background-and-return cycle without destroying the activity.
        controller.pause().stop().restart().start().resume();
        // The baseline is taken after the return, so the assertion counts only the broadcast's
        // request.
        int before = mainPages.get();
        // Each speech-init-finished broadcast makes the page request its main page exactly once.
        main.sendBroadcast(new Intent("com.jieli.aimate.ai_speech_init_finish"));
        discoveryRequestsDone();
        assertEquals(before + 1, mainPages.get());
        // its result is posted; the page goes before the main thread runs it
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("skills")
                .getChildFragmentManager().findFragmentById(R.id.skills_container);
        // commitNow removes the page synchronously, so the result posted by the request arrives
        // after removal. Idling then runs it, and the test passes if nothing throws.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

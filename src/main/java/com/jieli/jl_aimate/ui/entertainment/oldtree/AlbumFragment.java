/*
 * Shows one album's cover, title, author and intro, plus its songs fetched page by page, from an
 * AlbumInfo passed as JSON in the fragment bundle. Each page is requested on a new background
 * thread through MusicResource and the result is posted to mHandler, which turns SongInfo entries
 * into Music items and appends them to the adapter; scrolling to the end advances cPage and
 * requests the next page. A network-mode broadcast starts a network check that repeats each second
 * a few times and, once the network is up, reloads the album details and re-requests the current
 * page if it failed. Tapping a row gives the adapter's list to the shared player and plays that
 * position, and the player's change callback re-highlights the playing song.
 */
package com.jieli.jl_aimate.ui.entertainment.oldtree;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.ui.CommonDecoration;
import com.jieli.component.utils.ToastUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.MusicAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.MusicResource;
import com.oldtree.talk.SongInfo;
import com.oldtree.talk.SongListResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑详情fragment
 *
 * @ClassName: AlbumFragment
 */
public class AlbumFragment extends BaseFragment {
    private ImageView ivAlbumCover;
    private TextView tvAlbumTitle;
    private TextView tvAlbumAuther;
    private TextView tvAlbumIntro;
    private ImageView mCollectAlbum;

    private RecyclerView mRecyclerView;
    private MusicAdapter mMusicAdapter;

    /**
     * Number of network checks made after one broadcast before giving up.
     */
    private static final int LIMIT_COUNT = 5;

    private JL_MediaPlayer jl_mediaPlayer;

    private AlbumInfo mAlbumInfo;

    /**
     * Page count from the latest result; while it is 0 no upper bound is applied in
     * updateTrackList.
     */
    private int maxPage = 0;
    /**
     * Page to request; starts at 0, and the first updateTrackList(1) raises it to 1.
     */
    private int cPage  = 0;
    /** True while the last song page arrived with songs; a network change then fetches nothing. */
    private boolean pageLoaded;

    /**
     * Non-null exactly while the receiver is registered.
     */
    private AlbumReceiver mReceiver;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart but unregistered only in onDetach; registerReceiver skips a second
        // registration.
        registerReceiver();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; every use of the player is guarded.
        jl_mediaPlayer = mApplication.getJL_MusicPlayer();
        Logcat.e(TAG, String.valueOf((null == jl_mediaPlayer)));
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album, container, false);
        ivAlbumCover = rootView.findViewById(R.id.album_cover);
        tvAlbumTitle = rootView.findViewById(R.id.album_title);
        tvAlbumAuther = rootView.findViewById(R.id.album_author);
        tvAlbumIntro = rootView.findViewById(R.id.album_intro);
        mCollectAlbum = rootView.findViewById(R.id.collect_icon);
        mRecyclerView = rootView.findViewById(R.id.album_view);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration at the end of onActivityCreated.
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without the "albuminfo_json" entry mAlbumInfo stays null, and both updateAlbumMsg and
        // updateTrackList below then do nothing.
        Bundle bundle = getBundle();
        if (bundle != null) {
            Gson gson = new GsonBuilder().create();
            String mAlbumInfoJson = bundle.getString("albuminfo_json");
            if (!TextUtils.isEmpty(mAlbumInfoJson)) {
                mAlbumInfo = gson.fromJson(mAlbumInfoJson, AlbumInfo.class);
            }
        }
        updateAlbumMsg(mAlbumInfo);
        initRecycleView();
        // Mode 1 moves cPage from 0 to 1, so the first request is for page 1.
        updateTrackList(1);

        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
        if (mHandler != null) {
            // Drops pending network checks and song results so none are handled after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        super.onDetach();
    }

    private static final int MSG_UPDATE_SONG_LIST = 0xE40;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_UPDATE_SONG_LIST:
                        SongListResult songListResult = (SongListResult) msg.obj;
                        if (songListResult != null) {
                            // The page count is kept even when the page itself holds no songs.
                            maxPage = songListResult.pageSum;
                            SongInfo[] songInfos = songListResult.songInfo;
                            if (songInfos != null && songInfos.length > 0) {
                                List<Music> adapterMusicList = new ArrayList<>();
                                for (SongInfo songInfo : songInfos) {
                                    Music music = new Music();
                                    music.setId(Long.valueOf(songInfo.getId()));
                                    music.setTitle(songInfo.getTitle());
                                    music.setLocal(1);
                                    music.setUrl(songInfo.getUrl());
                                    music.setSize(songInfo.getSize());
                                    music.setDuration(songInfo.getTimeLen());
                                    // Cover and artist are taken from the album and are the same
                                    // for every song.
                                    music.setCoverUrl(mAlbumInfo.getCoverUrl());
                                    music.setArtist(mAlbumInfo.getAuthor());
                                    adapterMusicList.add(music);
                                }

                                if (adapterMusicList.size() > 0) {
                                    loadMusicListSuccess(adapterMusicList);
                                    // Leaves the switch only on success; a null result, a null or
                                    // empty song array all fall through to the failure path.
                                    break;
                                }
                            }
                        }
                        loadMusicListFailed();
                        break;
                    case MSG_CHECK_NETWORK:
                        if (NetWorkUtil.checkNetworkIsAvailable()) {
                            if (mAlbumInfo != null) {
                                updateAlbumMsg(mAlbumInfo);
                                // Mode 0 re-requests the current cPage without advancing it, only
                                // when that page failed.
                                if (!pageLoaded) updateTrackList(0);
                            }
                        } else {
                            // Each failed check schedules another in 1000 ms; failedNum goes 1, 2,
                            // 3, 4 with a retry each time, and at 5 it resets to 0 and stops, so
                            // one broadcast gives at most five checks over about four seconds.
                            if (mHandler != null) {
                                failedNum++;
                                if (failedNum < LIMIT_COUNT) {
                                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
                                } else {
                                    failedNum = 0;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            if (getActivity() != null) {
                // 2: connection lost
                if (status == 2) {
                    getActivity().finish();
                }
            }
        }
    };


    /**
     * Does nothing for a null album; otherwise sets the top bar title and fills the header views.
     */
    private void updateAlbumMsg(AlbumInfo album) {
        Logcat.e(TAG, "----------------updateAlbumMsg----------");
        if (album != null) {
            // Assumes the hosting activity is a GenericActivity.
            if (getActivity() != null) {
                ((GenericActivity) getActivity()).updateTopBar(album.getTitle());
            }

            // Loads the cover as a 130 dp square bitmap, using the same default image as
            // placeholder, on error and for a null URL.
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.bg_default_short)
                    .error(R.mipmap.bg_default_short)
                    .fallback(R.mipmap.bg_default_short)
                    .override(ValueUtil.dp2px(getContext(), 130), ValueUtil.dp2px(getContext(), 130));
            Glide.with(getContext())
                    .asBitmap()
                    .apply(options)
                    .load(album.getCoverUrl())
                    .into(ivAlbumCover);
            tvAlbumTitle.setText(album.getTitle());
            tvAlbumAuther.setText(album.getAuthor());
            tvAlbumIntro.setText(album.getInfo());
        }
    }

    private void initRecycleView() {
        // Starts empty; each successful page is appended by loadMusicListSuccess.
        mMusicAdapter = new MusicAdapter(getContext(), new ArrayList<>());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.addItemDecoration(new CommonDecoration(getContext(), 0, Color.GRAY, 1));
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mMusicAdapter.setLoadMoreView(new SimpleLoadMoreView());
        // The adapter calls mRequestLoadMoreListener when the list is scrolled to its end.
        mMusicAdapter.setOnLoadMoreListener(mRequestLoadMoreListener, mRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mMusicAdapter);
        mMusicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mMusicAdapter != null) {
                    if (jl_mediaPlayer != null) {
                        // Compared by reference: the player's list is replaced only when it is a
                        // different list object, so play(position) always indexes into this
                        // adapter's data.
                        if (jl_mediaPlayer.getData() != mMusicAdapter.getData()) {
                            jl_mediaPlayer.setData(mMusicAdapter.getData());
                        }
                        jl_mediaPlayer.play(position);
                        mMusicAdapter.setSelectedMusic(position);
                    }
                }
            }
        });
    }

    private void loadMusicListFailed() {
        // Set before the activity check so the network retry path sees the failure even when no
        // activity is attached.
        pageLoaded = false;
        if (getActivity() == null) {
            return;
        }
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
        if (mMusicAdapter != null) {
            // Ends load-more after a failure, so this list stops asking for pages; only the
            // network broadcast path re-requests.
            mMusicAdapter.loadMoreEnd();
        }
    }

    private void loadMusicListSuccess(List<Music> adapterMusicList) {
        pageLoaded = true;
        if (getActivity() == null) {
            return;
        }
        if (mMusicAdapter != null) {
            mMusicAdapter.addData(adapterMusicList);
            // Re-enables load-more so scrolling to the end asks for the next page.
            mMusicAdapter.setEnableLoadMore(true);
            mMusicAdapter.loadMoreComplete();
        }
    }

    /**
     * 加载专辑的歌曲列表
     *
     * @param mod 0 不是加载更多 1 加载更多
     */
    private void updateTrackList(int mod) {
        // Both the adapter (from initRecycleView) and the album must exist before any page is
        // requested.
        if (mMusicAdapter == null || mAlbumInfo == null) {
            return;
        }
        if (mod == 1) {
            // For example, with maxPage 3 and cPage 3, cPage becomes 4, is clamped back to 3, and
            // load-more is ended without a request.
            cPage++;
            if (maxPage > 0 && cPage > maxPage) {
                cPage = maxPage;
                mMusicAdapter.loadMoreEnd();
                return;
            }
        }
        // Each call starts a new thread running requestSongsTask, which reads cPage when it runs.
        Thread t = new Thread(requestSongsTask, "加载专辑的歌曲列表");
        t.start();
    }

    private BaseQuickAdapter.RequestLoadMoreListener mRequestLoadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // 加载更多数据
            updateTrackList(1);
        }
    };

    private Runnable requestSongsTask = new Runnable() {
        @Override
        public void run() {
            if (mAlbumInfo == null) return;
            // Pages hold 20 songs; cPage is copied once so the request uses a single page number.
            int pageNum = cPage;
            MusicResource musicResource = new MusicResource();
            SongListResult songListResult = musicResource.getSongList(mAlbumInfo.getId(), 50000, 3, pageNum, 20, "asc");
            // The result, possibly null, is always posted so the handler reports failure or
            // success on its own thread.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SONG_LIST, songListResult));
            }
        }
    };

    /**
     * Only song changes are handled; play and pause just call super.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
            Logcat.e(TAG, "onMusicChanged");
            if (mMusicAdapter != null) {
                // Re-highlights the playing song within this album's list.
                reflesheSelectedMusic(mMusicAdapter.getData());
            }
        }
    };


    private class AlbumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || null == intent) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "com.jieli.aimate.change_network_mode":
                    if (mHandler != null) {
                        // The check runs through the handler so its retries and the list updates
                        // stay on the handler's thread.
                        mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void registerReceiver() {
        // Registered once: onStart runs again after each stop, and onDetach unregisters.
        if (getContext() == null || mReceiver != null) return;
        mReceiver = new AlbumReceiver();
        IntentFilter filterRead = new IntentFilter();
        filterRead.addAction("com.jieli.aimate.change_network_mode");
        getContext().registerReceiver(mReceiver, filterRead);
    }

    private void unregisterReceiver() {
        // Guarded so a second call, or a call before registration, does not unregister again.
        if (getContext() == null || mReceiver == null) return;
        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private static final int MSG_CHECK_NETWORK = 0x25D5;
    /**
     * Count of failed network checks for the current retry run; reset to 0 when the run stops.
     */
    private int failedNum;

    /**
     * Marks the first list entry whose title and id both match the player's current song; with no
     * player, list, adapter, current song or match, the selection is left as it was.
     */
    public void reflesheSelectedMusic(List<Music> mMusicList) {
        if (null == jl_mediaPlayer || null == mMusicList || null == mMusicAdapter) {
            return;
        }
        Music currentPlayMusic = jl_mediaPlayer.getCurrentPlayMusic();
        if (currentPlayMusic == null) {
            return;
        }
        for (Music music : mMusicList) {
            if (music.getTitle().equals(currentPlayMusic.getTitle()) && music.getId() == currentPlayMusic.getId()) {
                mMusicAdapter.setSelectedMusic(music);
                break;
            }
        }
    }
}

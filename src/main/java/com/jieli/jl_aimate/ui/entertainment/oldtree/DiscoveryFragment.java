/*
 * Builds the discovery home page: a horizontal category list, a banner and a grid of recommended
 * albums, all filled from one main-page request. getResource runs resRequestTast on a new thread,
 * which passes the result to loadResSuccessed or loadResFailed on the UI thread. A request starts
 * when the activity is created while a speech AI manager exists, when the base class reports that
 * the network is available, on a network-mode broadcast once a check finds the network, and when
 * AI speech init finishes. Bluetooth callbacks switch between the content and a status tip,
 * according to connection changes and the device license. Clicks open AlbumListFragment or
 * AlbumFragment through GenericActivity.
 */
package com.jieli.jl_aimate.ui.entertainment.oldtree;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.AlbumCoverCreator;
import com.jieli.jl_aimate.ui.adapter.oldtree.RecommendAlbumAdapter;
import com.jieli.jl_aimate.ui.adapter.oldtree.ScrollListAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.widget.HorizontalListView;
import com.jieli.jl_aimate.ui.widget.NoScrollGridView;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.MainPageClassResult;
import com.oldtree.talk.MainPageResult;
import com.oldtree.talk.MusicResource;
import com.zhouwei.mzbanner.MZBannerView;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends BaseFragment {
    /**
     * Caps a burst of failed network checks at five, counted in failedNum.
     */
    private static final int LIMIT_COUNT = 5;
    private static final int MSG_CHECK_NETWORK = 9685;

    private ScrollView mScrollView;
    private MZBannerView mzBannerView;
    private AlbumCoverCreator mAlbumCoverCreator;

    private HorizontalListView mHorizontalListView;
    private ScrollListAdapter mScrollAdapter;

    private NoScrollGridView mAlbumGridView;
    private TextView mAlbumMore;
    private RecommendAlbumAdapter albumAdapter;
    private DiscoveryReceiver mReceiver;

    /**
     * The banner's albums in page order; banner click positions index into this list.
     */
    private List<AlbumInfo> albumInfos;
    private int failedNum;

    /**
     * Runs on the looper of the thread that creates the fragment. When the network is down it
     * reschedules once a second: failedNum 1 to 4 reschedule, and the fifth failure stops and
     * resets it to 0.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_CHECK_NETWORK:
                        if (NetWorkUtil.checkNetworkIsAvailable()) {
                            // With the network up, the page loads only if a speech AI handler
                            // exists; otherwise nothing is loaded and no retry is scheduled.
                            if (mApplication.getSpeechAiHandler() != null)
                                getResource();
                        } else {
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
                }
            }
            return false;
        }
    });

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            // Every connection change, whatever its status, hides the content and shows the tip.
            // The content returns only through onDeviceLicenseCallback.
            if (getView() != null) {
                getView().findViewById(R.id.scroll_layout).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tv_device_status_tip).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDeviceLicenseCallback(String license) {
            super.onDeviceLicenseCallback(license);
            if (getView() == null) return;
            TextView tv_device_status_tip = getView().findViewById(R.id.tv_device_status_tip);
            // The content is shown only for a non-empty license of exactly 12 characters.
            // Otherwise the tip gets its error text and its visibility is left unchanged.
            if(!TextUtils.isEmpty(license)&&license.length()==12&&getView()!=null) {//合法设备
                getView().findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
                tv_device_status_tip.setVisibility(View.INVISIBLE);
            }else{
                tv_device_status_tip.setText("非法设备！");
            }
        }
    };


    public static DiscoveryFragment newInstance() {
        return new DiscoveryFragment();
    }

    public DiscoveryFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discovery, container, false);

        mScrollView = view.findViewById(R.id.discovery_scroll_view);

        mzBannerView = view.findViewById(R.id.discovery_banner);

        mHorizontalListView = view.findViewById(R.id.discovery_music_type_view);

        mAlbumGridView = view.findViewById(R.id.discovery_album_grid_view);

        mAlbumMore = view.findViewById(R.id.discovery_album_more);

        mzBannerView.setBannerPageClickListener(mBannerPageClickListener);
        mHorizontalListView.setOnItemClickListener(mOnItemClickListener);
        mAlbumGridView.setOnItemClickListener(mOnItemClickListener);
        mAlbumMore.setOnClickListener(mOnClickListener);

        // Paired with the unregister call in onDestroy.
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);

        Logcat.e(tag,"----------------------------onCreateView----------------------");

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logcat.e(tag,"----------------------------onActivityCreated----------------------");
        // The first load depends on getSpeechAiManager. If it is absent, the ai_speech_init_finish
        // broadcast triggers the load later.
        if (mApplication.getSpeechAiManager() != null) {
            getResource();
        }
        // Applies the same license rule as onDeviceLicenseCallback to the license the application
        // already holds, so the content can appear without waiting for a callback.
        String dev_license = mApplication.getDevLicense();
        TextView tv_device_status_tip = getView().findViewById(R.id.tv_device_status_tip);
        if(!TextUtils.isEmpty(dev_license)&&dev_license.length()==12&&getView()!=null) {//合法设备
            getView().findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
            tv_device_status_tip.setVisibility(View.INVISIBLE);
        }else{
            tv_device_status_tip.setText("非法设备！");
        }
    }


    @Override
    public void onDestroy() {
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        // Stops the banner and detaches every click listener. Pending network checks are then
        // dropped, so none runs after destruction.
        mzBannerView.pause();
        mzBannerView.setBannerPageClickListener(null);
        mHorizontalListView.setOnItemClickListener(null);
        mAlbumGridView.setOnItemClickListener(null);
        mAlbumMore.setOnClickListener(null);
        mzBannerView = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner auto-plays only between onResume and onPause.
        mzBannerView.start();
    }

    @Override
    public void onPause() {
        mzBannerView.pause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Stops cover loading for the banner. The receiver is unregistered here rather than on
        // stop, so broadcasts are still handled while the fragment is stopped.
        if (mAlbumCoverCreator != null) {
            mAlbumCoverCreator.cancelLoadTask();
            mAlbumCoverCreator = null;
        }
        unregisterReceiver();
        super.onDetach();
    }

    private void initBanner(AlbumInfo[] albumbestResult) {
        // A null or empty array leaves the current banner as it was.
        if (albumbestResult == null || albumbestResult.length < 1) {
            return;
        }
        List<AlbumInfo> list = new ArrayList<>();
        for (AlbumInfo albumInfo : albumbestResult) {
            list.add(albumInfo);
        }
        albumInfos = list;
        // Cancels the earlier creator's loading before replacing it, so covers from an earlier
        // result stop loading.
        if (mAlbumCoverCreator != null) {
            mAlbumCoverCreator.cancelLoadTask();
        }
        mAlbumCoverCreator = new AlbumCoverCreator();

        mzBannerView.setPages(list, mAlbumCoverCreator);
        mzBannerView.start();
    }

    private void initScrollView(MainPageClassResult[] classResults) {

        // Each successful load builds a new ScrollListAdapter from the classes as received.
        mScrollAdapter = new ScrollListAdapter(getContext(), classResults);
        mHorizontalListView.setAdapter(mScrollAdapter);
        mHorizontalListView.setScrollView(mScrollView);
    }

    private void initRecommendAlbums(AlbumInfo[] albumbestResult) {
        if (albumbestResult == null || albumbestResult.length < 1) {
            return;
        }
        // The adapter is created once and cleared on later loads, so a repeated result replaces
        // the grid's albums instead of adding to them. A null or empty array leaves the grid
        // unchanged.
        if (albumAdapter == null) {
            albumAdapter = new RecommendAlbumAdapter(getContext(), mAlbumGridView);
        } else {
            albumAdapter.clear();
        }
        mAlbumGridView.setAdapter(albumAdapter);

        List<AlbumInfo> list = new ArrayList<>();
        for (AlbumInfo albumInfo : albumbestResult) {
            list.add(albumInfo);
        }
        albumAdapter.addAll(list);
    }

    private void getResource() {
        Logcat.e(TAG, "-------------获取主页资源----------------");
        // Each call starts its own thread, so triggers that arrive close together each send a
        // request.
        new Thread(resRequestTast, "获取主页资源").start();
    }

    @Override
    protected void onNetworkAvailableChange(boolean available, int networkType) {
        super.onNetworkAvailableChange(available, networkType);
        // Base-class network hook: loads the page when the network becomes available and a speech
        // AI handler exists.
        if (available && mApplication.getSpeechAiHandler() != null) {
            getResource();
        }
    }

    private Runnable resRequestTast = new Runnable() {
        @Override
        public void run() {
            // A new MusicResource is created for every request.
            MusicResource musicResource = new MusicResource();
            MainPageResult mainPageResult = musicResource.getMainPage(50000, 3);
            // If the fragment has lost its activity by the time the request returns, or by the time
            // the main thread runs the result, the result is dropped. Otherwise it is handled on the
            // main thread, where the views may be touched.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    // A null main page only shows a toast; the three views keep what they already
                    // show.
                    if (mainPageResult == null) {
                        loadResFailed();
                    } else {
                        loadResSuccessed(mainPageResult);
                    }
                }
            });
        }
    };

    private void loadResFailed() {
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
    }

    private void loadResSuccessed(MainPageResult mainPageResult) {
        // The banner and the grid are both built from the best-album array, so they show the same
        // albums.
        initScrollView(mainPageResult.getMainPageClassResult());
        initBanner(mainPageResult.getBestAlbumResult());
        initRecommendAlbums(mainPageResult.getBestAlbumResult());
    }

    /**
     * Shared by the category list and the album grid; the identity of the parent decides which
     * adapter supplies the item.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mHorizontalListView == parent) {
                if (mScrollAdapter != null) {
                    MainPageClassResult item = mScrollAdapter.getItem(position);
                    Logcat.i(TAG, "clicked item : [" + item + "]");
                    goToAlbumList(item);
                }
            } else if (mAlbumGridView == parent) {
                if (albumAdapter != null) {
                    AlbumInfo albumInfo = albumAdapter.getItem(position);
                    if (albumInfo == null) return;
                    goToAlbum(albumInfo);
                }
            }
        }
    };

    private MZBannerView.BannerPageClickListener mBannerPageClickListener = new MZBannerView.BannerPageClickListener() {
        @Override
        public void onPageClick(View view, int position) {
            // albumInfos is the list given to setPages, so the position maps straight to it. It is
            // null until the first banner is built.
            if (albumInfos == null) return;
            AlbumInfo albumInfo = albumInfos.get(position);
            if (albumInfo == null) return;
            Logcat.w(TAG, "click banner pos [" + position + "] : \n" + albumInfo.toString());
            goToAlbum(albumInfo);

        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            if (v == mAlbumMore) {
                //点击首页专辑分类里面的更多

            }
        }
    };

    /**
     * Serializes the album to JSON under "albuminfo_json" inside "bundle_data", and names
     * AlbumFragment in "fragment_tag" for GenericActivity.
     */
    private void goToAlbum(AlbumInfo albumInfo) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), GenericActivity.class);
        intent.putExtra("fragment_tag", AlbumFragment.class.getSimpleName());
        Bundle bundle = new Bundle();
        bundle.putString("albuminfo_json", new GsonBuilder().create().toJson(albumInfo));
        intent.putExtra("bundle_data", bundle);
        getActivity().startActivity(intent);
    }

    private void goToAlbumList(MainPageClassResult classResult) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), GenericActivity.class);
        Bundle bundle = new Bundle();
        // AlbumListFragment reads this key in onActivityCreated to choose its category.
        bundle.putString("mainpage_class_result", new GsonBuilder().create().toJson(classResult));
        intent.putExtra("bundle_data", bundle);
        intent.putExtra("fragment_tag", AlbumListFragment.class.getSimpleName());
        getActivity().startActivity(intent);
    }

    private void registerReceiver() {
        // Registered once: onStart runs again after each stop, and onDetach unregisters.
        if (getContext() == null || mReceiver != null) return;
        mReceiver = new DiscoveryReceiver();
        IntentFilter filter = new IntentFilter("com.jieli.aimate.change_network_mode");
        // Also listens for the end of AI speech init, which triggers the load skipped in
        // onActivityCreated when no speech AI manager existed yet.
        filter.addAction("com.jieli.aimate.ai_speech_init_finish");
        getContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if (getContext() == null || mReceiver == null) return;
        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "com.jieli.aimate.change_network_mode":
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    }
                    break;
                case "com.jieli.aimate.ai_speech_init_finish"://AI语音初始化完成
                    // Loads at once, without checking the network or the speech AI handler.
                    getResource();
                    break;
            }
        }
    }
}

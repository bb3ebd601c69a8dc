/*
 * Shows the albums of one category, received as JSON under "mainpage_class_result", in a
 * three-column grid that grows one page at a time. updateAlbumList picks the page and
 * requestAlbumListTask fetches it on a new thread. The result returns to mHandler as an
 * UPDATE_ALBUM_LIST message, which appends the albums or ends loading. These steps share cPage,
 * maxPage and pageLoaded. A network-mode broadcast starts MSG_CHECK_NETWORK polling, which fetches
 * the current page again once the network is back, if the last page failed. Clicking an album
 * opens it in GenericActivity.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;
import com.google.gson.GsonBuilder;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.oldtree.AlbumListAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.AlbumListResult;
import com.oldtree.talk.MainPageClassResult;
import com.oldtree.talk.MusicResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumListFragment extends BaseFragment {

    /**
     * Caps a burst of failed network checks at five: failedNum counts them, rescheduling stops at
     * the fifth, and the counter is reset.
     */
    private static final int LIMIT_COUNT = 5;
    private static final int MSG_CHECK_NETWORK = 9685;
    private static final int UPDATE_ALBUM_LIST = 0xe40;

    private AlbumListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private MainPageClassResult mainPageClassResult;
    private MusicResource musicResource;
    /**
     * Page last requested; it starts at 0, so the first updateAlbumList(1) asks for page 1.
     */
    private int cPage = 0;
    /**
     * Page count taken from the first result that arrives; while it is 0 no upper bound is applied
     * to cPage.
     */
    private int maxPage = 0;
    /**
     * Failed network checks in the current polling burst.
     */
    private int failedNum;
    /** True while the last page arrived with albums; a network change then fetches nothing. */
    private boolean pageLoaded;

    private AlbumListReceiver mReceiver;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    public AlbumListFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        mRecyclerView = view.findViewById(R.id.album_list_view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before the first load, because updateAlbumList returns early while
        // mAdapter is null. The load also needs mainPageClassResult, so without that bundle entry
        // nothing is fetched.
        initView();
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);
        Bundle bundle = getBundle();
        if (bundle != null) {
            String res = bundle.getString("mainpage_class_result");
            if (!TextUtils.isEmpty(res)) {
                mainPageClassResult = new GsonBuilder().create().fromJson(res, MainPageClassResult.class);
                if (!TextUtils.isEmpty(mainPageClassResult.getTitle())) {
                    ((GenericActivity) getActivity()).updateTopBar(mainPageClassResult.getTitle());
                }
            }
        }
        // Type 1 moves cPage from 0 to 1 and requests the first page.
        updateAlbumList(1);
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }

    /**
     * Built during field initialization, so its messages run on the looper of the thread that
     * creates the fragment. Worker-thread results reach the adapter only through it. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_CHECK_NETWORK:
                        if (NetWorkUtil.checkNetworkIsAvailable()) {
                            // Fetches again only when the last page failed. Type 0 repeats the
                            // request for the same cPage without advancing it.
                            if (!pageLoaded) updateAlbumList(0);
                        } else {
                            if (mHandler != null) {
                                // Rechecks once a second. With no network, the checks leave
                                // failedNum at 1, 2, 3 and 4 and reschedule; the fifth makes it 5,
                                // stops and resets it to 0.
                                failedNum++;
                                if (failedNum < LIMIT_COUNT) {
                                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
                                } else {
                                    failedNum = 0;
                                }
                            }
                        }
                        break;
                    case UPDATE_ALBUM_LIST:
                        AlbumListResult albumListResult = (AlbumListResult) msg.obj;
                        if (albumListResult != null) {
                            // maxPage is set once, from the first page to arrive; later pageSum
                            // values are ignored.
                            if (maxPage == 0) {
                                maxPage = albumListResult.pageSum;
                            }
                            AlbumInfo[] albums = albumListResult.albumInfo;
                            if (albums != null && albums.length > 0) {
                                List<AlbumInfo> list = new ArrayList<>();
                                list.addAll(Arrays.asList(albums));
                                loadAlbumListSuccess(list);
                                break;
                            }
                        }
                        // A null result, a null album array and an empty one are all treated as a
                        // failure.
                        loadAlbumListFailed();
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
            if (getActivity() == null) return;
            // Status 2 finishes the hosting activity; other statuses are ignored.
            if (status == 2) {
                getActivity().finish();
            }
        }
    };

    //网络请求 专辑列表
    private Runnable requestAlbumListTask = new Runnable() {
        @Override
        public void run() {
            // Runs on a worker thread. It reads cPage as it stands at that moment and posts
            // whatever getAlbumList returns, null included, to mHandler.
            if (mAdapter == null || mainPageClassResult == null)
                return;
            // One MusicResource is created on first use and reused for later pages.
            if (musicResource == null)
                musicResource = new MusicResource();
            AlbumListResult albumListResult = musicResource.getAlbumList(mainPageClassResult.getId()
                    , 50000, 3, cPage, 20, "asc");

            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ALBUM_LIST, albumListResult));
            }
        }
    };


    private void initView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new AlbumListAdapter(getContext());
        mAdapter.setLoadMoreView(new SimpleLoadMoreView());
        // Reaching the end of the list calls mRequestLoadMoreListener, which asks for the next
        // page.
        mAdapter.setOnLoadMoreListener(mRequestLoadMoreListener, mRecyclerView);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Type 1 means the next page; any other value fetches cPage again. Example with maxPage 3:
     * once pages 1 to 3 are loaded, another load-more makes cPage 4. It is clamped back to 3, the
     * adapter is told there is no more, and no request is sent.
     */
    private void updateAlbumList(int type) {
        Logcat.e(TAG, "----------------updateAlbumList----------");
        if (mAdapter == null || mainPageClassResult == null) return;
        if (type == 1) {
            cPage++;
            if (maxPage > 0 && cPage > maxPage) {
                cPage = maxPage;
                mAdapter.loadMoreEnd();
                return;
            }
        }
        new Thread(requestAlbumListTask).start();
    }

    private void loadAlbumListFailed() {
        // pageLoaded is cleared before the activity check, so a later network broadcast still
        // fetches again even if the UI had gone.
        pageLoaded = false;
        if (getActivity() == null || isDetached()) return;
        Logcat.i(TAG, "加载页数失败");
        ToastUtil.showToastShort(getString(com.chad.library.R.string.load_failed));
        if (mAdapter != null) {
            // Ends load-more, so scrolling stops asking for pages until a later success turns it
            // back on.
            mAdapter.loadMoreEnd();
        }
    }

    /**
     * Appends the page and turns load-more back on, so the next scroll to the end requests cPage +
     * 1.
     */
    private void loadAlbumListSuccess(List<AlbumInfo> list) {
        pageLoaded = true;
        if (getActivity() == null || isDetached()) return;
        if (mAdapter != null) {
            mAdapter.addData(list);
            mAdapter.setEnableLoadMore(true);
            mAdapter.loadMoreComplete();
        }
    }

    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (mAdapter != null) {
                AlbumInfo albumInfo = mAdapter.getItem(position);
                // A null item from the adapter is skipped.
                if (albumInfo != null) {
                    goToAlbum(albumInfo);
                }
            }
        }
    };

    private BaseQuickAdapter.RequestLoadMoreListener mRequestLoadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            updateAlbumList(1);
        }
    };

    /**
     * Serializes the album to JSON under "albuminfo_json" inside the "bundle_data" extra, and puts
     * AlbumFragment's simple class name in "fragment_tag" for GenericActivity.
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

    private void registerReceiver() {
        // Registered once: onStart runs again after each stop, and onDetach unregisters.
        if (getContext() == null || mReceiver != null) return;
        mReceiver = new AlbumListReceiver();
        IntentFilter filter = new IntentFilter("com.jieli.aimate.change_network_mode");
        getContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if (getContext() == null || mReceiver == null) return;
        getContext().unregisterReceiver(mReceiver);
        // Resetting to null lets a later onStart register again.
        mReceiver = null;
    }

    private class AlbumListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the network-mode action is handled; it starts one polling burst through
            // MSG_CHECK_NETWORK.
            if (context == null || intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "com.jieli.aimate.change_network_mode":
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_CHECK_NETWORK);
                    }
                    break;
            }
        }
    }
}

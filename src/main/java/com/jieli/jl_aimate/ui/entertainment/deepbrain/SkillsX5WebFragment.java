/*
 * Shows a skill home page in an X5 web view, loading it once per created view when the view exists
 * and the fragment is visible, and retrying on later visibility or network changes after a load
 * error clears the loaded flag. While visible, the activity's custom back hook walks the web
 * view's history. Bluetooth callbacks, registered per view, swap the web view for a
 * device-connected tip on each connection callback and swap back when a device license arrives.
 * Web view state is saved into and restored from the instance bundle.
 */
package com.jieli.jl_aimate.ui.entertainment.deepbrain;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.ai.deepbrain.SpeechAiManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseActivity;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.ui.widget.X5WebView;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SkillsX5WebFragment extends BaseFragment {

    /**
     * Assigned in onCreateView; the callbacks null-check it because they can fire before any view
     * exists.
     */
    X5WebView mWebView;

    private JL_MediaPlayer mJl_mediaPlayer;

    private String TAG = this.getClass().getSimpleName();

    /**
     * True once the home page URL has been handed to loadUrl, before the page finishes loading.
     * onReceivedError clears it so a later visibility or network change can retry, and
     * onDestroyView so the next view loads it.
     */
    private boolean loadHomePage;

    /**
     * True only between onCreateView and onDestroyView, and required by loadHomepage.
     */
    private boolean isCreate;

    public static BaseFragment newInstance() {
        return new SkillsX5WebFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player comes from the application and may be null, so registration and removal are
        // both guarded.
        mJl_mediaPlayer = MainApplication.getApplication().getJL_MusicPlayer();
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
    }

    @Override
    public void onDestroy() {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logcat.e(tag, "setUserVisibleHint=" + isVisibleToUser);
        // The super call must come first because loadHomepage reads getUserVisibleHint, which
        // would otherwise still hold the old value.
        super.setUserVisibleHint(isVisibleToUser);
        // Can run before the view exists; loadHomepage then returns because isCreate is still
        // false.
        loadHomepage();
        if (isVisibleToUser) {
            // Points the activity's back hook at this fragment's web view again whenever the
            // fragment is shown.
            setBackListener();
        }
    }

    @Override
    protected void onNetworkAvailableChange(boolean isAvailable, int type) {
        super.onNetworkAvailableChange(isAvailable, type);
        // The flag is false only before the first load or after onReceivedError, so regaining the
        // network retries a failed home page.
        if (!loadHomePage)
            loadHomepage();
    }

    /**
     * Loads the home page at most once per view. It needs both a created view and visibility; whichever of
     * these callbacks comes last triggers the load.
     */
    private void loadHomepage() {
        if(loadHomePage)
            return;
        // For example, a view created while hidden does nothing here, and the later
        // setUserVisibleHint(true) performs the load.
        if (isCreate && getUserVisibleHint()) {
                SpeechAiManager speechAiManager = (SpeechAiManager) mApplication.getSpeechAiManager();
                mWebView.loadUrl(speechAiManager.getSkillHomePage());
                // Set as soon as the load starts, not when it finishes, so repeated callbacks
                // during loading do not start it again.
                loadHomePage = true;

                // Also needed here because the load may come from onActivityCreated or a network
                // change rather than from setUserVisibleHint.
                setBackListener();
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_x5web, container, false);
        mWebView = rootView.findViewById(R.id.mWebView);
        // The custom client keeps navigation inside this web view and records each started URL for
        // error handling.
        mWebView.setWebViewClient(mWebClient);
        // No load happens here; onActivityCreated or a later visibility or network callback calls
        // loadHomepage.
        isCreate = true;
        // Registered with each view and removed in onDestroyView.
        mApplication.getJl_bluetoothRcsp().registerBluetoothCallback(jl_bluetoothRcspCallback);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Restored in onViewCreated only when a saved bundle exists.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mWebView != null && savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At activity creation the page is loaded only if a device is connected; otherwise the
        // visibility or network paths load it.
        if (mApplication.getJl_bluetoothRcsp().getConnectedDevice() != null) {
            loadHomepage();
        }
        Logcat.i(TAG,"---------onActivityCreated----------------");
    }

    @Override
    public void onDestroyView() {

        Logcat.i(TAG,"-----------onDestroyView----------");
        isCreate = false;
        // Both flags are reset so the next view created for this fragment loads the home page
        // again.
        loadHomePage = false;
        // Pairs with the registration in onCreateView.
        mApplication.getJl_bluetoothRcsp().unregisterBluetoothCallback(jl_bluetoothRcspCallback);
        super.onDestroyView();
    }

    private void setBackListener() {
        MainActivity activity = (MainActivity)getActivity();
        if(activity == null)
            return;
        // The hook returns true when it consumed the press by going back in history, and false
        // when the web view has no history.
        activity.setCustomBackPress(new Jl_BaseActivity.CustomBackPress() {
            @Override
            public boolean onBack() {
                Logcat.i(TAG,"-----------mWebView.canGoBack----------" + (mWebView != null && mWebView.canGoBack()));
                if(mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);

            if (mWebView != null && getView() != null) {
                // INVISIBLE rather than GONE keeps the web view's layout space while the tip is
                // shown.
                mWebView.setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDeviceLicenseCallback(String license) {
            super.onDeviceLicenseCallback(license);

            if (mWebView != null && getView() != null) {
                mWebView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tv_device_connected_tip).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Only pause is logged; the other events just call super.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            Logcat.i(TAG,"---------onMusicPause----------------");
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);

        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
        }
    };

    private H5WebViewClient mWebClient = new H5WebViewClient();

    class H5WebViewClient extends WebViewClient {

        /**
         * URL of the most recently started page; empty until the first onPageStarted.
         */
        private String loadUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this web view load every link itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logcat.i(TAG, "--onPageStarted--" + url);
            // Recorded so onReceivedError can tell whether the page that was loading is the home
            // page.
            loadUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logcat.i(TAG, "--onPageFinished--" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logcat.i(TAG, "--onReceivedError-- failingUrl\t" + failingUrl);
            SpeechAiManager manager = (SpeechAiManager) mApplication.getSpeechAiManager();
            // Compares the last started URL, not failingUrl, with the home page; an error after
            // navigating to another page leaves the flag set, so no reload is retried.
            if (loadHomePage && loadUrl.equals(manager.getSkillHomePage())) {
                loadHomePage = false;
            }
        }
    }
}

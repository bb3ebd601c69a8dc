/*
 * Callers get the manager, register listeners, then call bindService. When the system connects,
 * the connection caches the service's player and passes it to each listener's onSuccess. onFailed
 * goes out when bindService returns false or the service disconnects. unbindService clears the
 * bound flag and the cached player, which lets a later bindService bind again.
 */
package com.jieli.ai_commonlib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.component.Logcat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds JL_MediaPlayerService with the application context (ContextUtil) and hands its player to
 * the registered listeners once the binding is up.
 */
public class JL_MediaPlayerServiceManager {
    private static final String TAG = "JL_MediaPlayerServiceManager";
    private static JL_MediaPlayerServiceManager instance;
    /**
     * Fixed per instance. getInstance compares it with ContextUtil's context by identity.
     */
    private final Context mContext;
    /**
     * Copy-on-write, so listeners may register or unregister while a notification loop is running.
     */
    private final List<OnBindStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until onServiceConnected, and null again after unbindService or a disconnect, so
     * getJl_mediaPlayer can return null.
     */
    private JL_MediaPlayer mJl_mediaPlayer;
    /**
     * True from a successful bindService until unbindService. It is left set on
     * onServiceDisconnected, because Android keeps that binding and calls onServiceConnected again
     * when the service comes back.
     */
    private boolean mBound;

    private JL_MediaPlayerServiceManager(Context context) {
        mContext = context;
    }

    /**
     * One manager per application context: a new one is made when ContextUtil's context changes.
     */
    public static synchronized JL_MediaPlayerServiceManager getInstance() {
        // If ContextUtil's context has been replaced, a fresh manager is built, and the old one's
        // listeners and binding are no longer reached here. With no context set, the manager holds
        // null and bindService returns at once.
        if (instance == null || instance.mContext != ContextUtil.getContext()) {
            instance = new JL_MediaPlayerServiceManager(ContextUtil.getContext());
        }
        return instance;
    }

    public void bindService() {
        if (mBound || mContext == null) return;
        Intent intent = new Intent(mContext, JL_MediaPlayerService.class);
        // bindService returns false when the service cannot be bound. The intent's component is
        // the explicit one built from JL_MediaPlayerService.class.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Logcat.e(TAG, "bindService failed");
            for (OnBindStateChangeListener listener : mListeners) {
                listener.onFailed(intent.getComponent());
            }
        }
    }

    public void unbindService() {
        if (!mBound) return;
        // State is cleared before unbinding. Android does not call onServiceDisconnected for an
        // explicit unbind, so listeners get no notice here.
        mBound = false;
        mJl_mediaPlayer = null;
        mContext.unbindService(mConnection);
    }

    public JL_MediaPlayer getJl_mediaPlayer() {
        return mJl_mediaPlayer;
    }

    public void registerOnBindStateChangeListener(OnBindStateChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each event once.
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterOnBindStateChangeListener(OnBindStateChangeListener listener) {
        mListeners.remove(listener);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because JL_MediaPlayerService.onBind returns its PlayerBinder.
            mJl_mediaPlayer = ((JL_MediaPlayerService.PlayerBinder) service).getPlayer();
            for (OnBindStateChangeListener listener : mListeners) {
                listener.onSuccess(mJl_mediaPlayer, name);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mJl_mediaPlayer = null;
            for (OnBindStateChangeListener listener : mListeners) {
                listener.onFailed(name);
            }
        }
    };

    public interface OnBindStateChangeListener {
        void onSuccess(JL_MediaPlayer player, ComponentName name);

        void onFailed(ComponentName name);
    }
}

/*
 * Keeps one static, process-wide list of MPushCallback instances and delivers each pushed playlist
 * to all of them on the main thread. Registration ignores null and duplicates. The list is
 * copy-on-write, so callbacks may unregister while a delivery loop runs.
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import android.os.Handler;
import android.os.Looper;

import com.jieli.jlAI.bean.JL_Music;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 推送消息分发：把推送的歌单在主线程交给每个注册的回调
 */
public class MPushReceiver {
    private static final List<MPushCallback> callbacks = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void registerMPushCallback(MPushCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void unregisterMPushCallback(MPushCallback callback) {
        callbacks.remove(callback);
    }

    public static void cleanMPushCallback() {
        callbacks.clear();
    }

    /**
     * Package-private, so only code in this package feeds it. It is called from the polling thread
     * and reposts the delivery to the main thread.
     */
    static void onMusicPush(List<JL_Music> musicList) {
        mainHandler.post(() -> {
            for (MPushCallback callback : callbacks) {
                callback.onMusicPush(musicList);
            }
        });
    }
}

/*
 * Runs a long-poll loop against the push server on one daemon thread per bound instance. Each 200
 * body is parsed as a JSON list of JL_Music and forwarded to MPushReceiver. bindDevice starts the
 * loop and release stops it. The running flag and the current call are shared between the caller
 * and the polling thread, hence volatile.
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.util.Debug;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 推送连接：以长轮询向云端绑定设备，收到的歌单交给 MPushReceiver
 */
public class MPushManager {
    private static final String TAG = "MPushManager";
    private static final String PUSH_URL = "http://api.deepbrain.ai:8383/mpush/poll";
    private static final long RETRY_DELAY = 3000;

    /**
     * The 60-second read timeout bounds how long one poll may wait. A timeout surfaces as an
     * exception and is retried after the delay.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private final String userId;
    private final String deviceId;
    private final String sn;
    private volatile boolean running;
    private volatile Call call;

    public MPushManager(String userId, String deviceId, String sn) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.sn = sn;
    }

    public void bindDevice() {
        // A second call while the loop is running starts nothing.
        if (running) return;
        running = true;
        Thread thread = new Thread(this::poll, "MPush-" + deviceId);
        thread.setDaemon(true);
        thread.start();
    }

    public void release() {
        running = false;
        // Cancelling makes the blocked execute throw. The thread then takes the retry path, sleeps
        // RETRY_DELAY, sees running false and exits.
        if (call != null) call.cancel();
    }

    private void poll() {
        HttpUrl url = HttpUrl.get(PUSH_URL).newBuilder()
                .addQueryParameter("userId", userId)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("sn", sn)
                .build();
        Gson gson = new Gson();
        // Each pass replaces call, so release can cancel whichever request is in flight.
        while (running) {
            call = client.newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                String body = response.body() == null ? "" : response.body().string();
                // A 200 with an empty body fails this test and, not being 204, is thrown as a
                // failure and retried after the delay.
                if (response.code() == 200 && !body.isEmpty()) {
                    List<JL_Music> musicList = gson.fromJson(body, new TypeToken<List<JL_Music>>() {
                    }.getType());
                    Debug.i(TAG, "music push: " + musicList.size());
                    MPushReceiver.onMusicPush(musicList);
                } else if (response.code() != 204) {//204：长轮询到时无消息，立即重连
                    throw new IOException("push status " + response.code());
                }
            } catch (Exception e) {
                // Any exception, including a JSON parse error, ends this pass; the loop waits 3000
                // ms before reconnecting.
                Debug.w(TAG, "push connection failed: " + e);
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ignored) {
                    // An interrupt during the wait ends the thread at once.
                    return;
                }
            }
        }
    }
}

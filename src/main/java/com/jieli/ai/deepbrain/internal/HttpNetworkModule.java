/*
 * Sends JSON POST requests asynchronously through one shared OkHttp client, with the body
 * serialized by Gson. Each outcome is reported once through the Callback on the main thread.
 * Transport errors and unreadable bodies map to code -1 with a fixed connection message; non-2xx
 * replies report the HTTP status.
 */
package com.jieli.ai.deepbrain.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.jieli.jlAI.util.Debug;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP 请求：请求体以 JSON 发送，结果在主线程回调；失败时的 message 可直接播报
 */
public class HttpNetworkModule {
    private static final String TAG = "HttpNetworkModule";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so all instances reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final String NETWORK_ERROR = "网络连接失败，请检查网络";

    public interface Callback {
        void onFailure(int code, String message);

        void onResponse(String body);
    }

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Same as postWithHook but drops the returned Call, so the caller cannot cancel the request.
     */
    public void post(String url, Object body, Callback callback) {
        postWithHook(url, body, callback);
    }

    /**
     * @return 本次请求，可用于取消
     */
    public Call postWithHook(String url, Object body, final Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, gson.toJson(body)))
                .build();
        Call call = CLIENT.newCall(request);
        // OkHttp invokes these methods on its own worker threads, which is why every outcome is
        // reposted to mainHandler.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Debug.w(TAG, "request failed: " + e);
                failure(callback, -1, NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check, so it is consumed in both cases.
                    // For example, a 500 reply reports code 500 with the status appended to the
                    // message.
                    final String result = response.body().string();
                    if (!response.isSuccessful()) {
                        failure(callback, response.code(), "服务器请求失败:" + response.code());
                        return;
                    }
                    mainHandler.post(() -> callback.onResponse(result));
                } catch (IOException e) {
                    failure(callback, -1, NETWORK_ERROR);
                } finally {
                    // Closing in finally releases the connection on success, HTTP error and read
                    // failure alike.
                    response.close();
                }
            }
        });
        return call;
    }

    private void failure(Callback callback, int code, String message) {
        mainHandler.post(() -> callback.onFailure(code, message));
    }
}

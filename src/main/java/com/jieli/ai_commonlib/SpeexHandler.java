/*
 * Collects the speex frames of one voice-input session on a background thread, then decodes them
 * into a PCM file in the cache speex directory. The path, or an error, is reported on the main
 * thread. startFileThread opens a session with its own queue and thread, and saveFile feeds frames
 * to it. stopSaveFile or cancelSaveFile ends the session by queuing a marker; the thread blocks on
 * the queue until one arrives. Decoding uses SpeexStreamHandler's decoder settings.
 */
package com.jieli.ai_commonlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.component.Logcat;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 语音文件输入（设备输入方式 1）：文件线程收集设备发来的 speex 帧，
 * 输入结束后解码为 PCM 文件，再以 PCM 文件路径通知开始识别。帧格式见 SpeexStreamHandler。
 */
public class SpeexHandler {
    private static final String TAG = "SpeexHandler";
    /**
     * Two separate zero-length arrays serve as end markers and are compared by reference, so a
     * zero-length frame from the device is never mistaken for either.
     */
    private static final byte[] STOP = new byte[0];
    private static final byte[] CANCEL = new byte[0];

    public interface OnSeexHandlerListener {
        void onAsrError();

        void onAsrStart(String path);
    }

    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnSeexHandlerListener listener;
    /**
     * Volatile because isSaveFile reads it outside the synchronized methods.
     */
    private volatile boolean saveFile;
    /**
     * The queue of the open session. It becomes null once the session is stopped or cancelled, so
     * later frames are dropped.
     */
    private LinkedBlockingQueue<byte[]> queue;

    public SpeexHandler(Context context) {
        dir = new File(context.getCacheDir(), "speex");
    }

    public void setOnSeexHandlerListener(OnSeexHandlerListener listener) {
        this.listener = listener;
    }

    public boolean isSaveFile() {
        return saveFile;
    }

    /**
     * 开始保存：之前未结束的保存被取消
     */
    public synchronized void startFileThread() {
        // A still-open session gets CANCEL, so its thread exits without a callback before the new
        // session takes over.
        if (queue != null) queue.offer(CANCEL);
        // The thread keeps its own reference, so replacing or clearing the field never disconnects
        // a running session.
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        queue = frames;
        saveFile = true;
        // The session's start time in milliseconds names its PCM file.
        final long name = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAndDecode(frames, new File(dir, name + ".pcm"));
            }
        }, "speex-file").start();
    }

    public synchronized void saveFile(byte[] data) {
        // The array is queued by reference, not copied, and is read later by the file thread.
        if (saveFile && queue != null && data != null) queue.offer(data);
    }

    /**
     * 输入结束：保存完成后解码并开始识别
     */
    public synchronized void stopSaveFile() {
        finish(STOP);
    }

    /**
     * 取消输入：丢弃已保存的数据，不识别
     */
    public synchronized void cancelSaveFile() {
        finish(CANCEL);
    }

    private void finish(byte[] marker) {
        // Clearing the field right after queuing the marker means a second stop or cancel finds no
        // queue and does nothing.
        saveFile = false;
        if (queue != null) {
            queue.offer(marker);
            queue = null;
        }
    }

    private void saveAndDecode(LinkedBlockingQueue<byte[]> frames, File pcm) {
        boolean ok = false;
        try {
            ByteArrayOutputStream speex = new ByteArrayOutputStream();
            byte[] data;
            // take blocks until a frame or marker arrives; frames are appended in arrival order.
            while ((data = frames.take()) != STOP && data != CANCEL) {
                speex.write(data, 0, data.length);
            }
            // Cancellation returns before the post, so neither listener method fires.
            if (data == CANCEL) {
                Logcat.i(TAG, "input cancelled");
                return;
            }
            // Empty input or a decode failure leaves ok false, which leads to onAsrError; an IO
            // error or interruption does the same.
            ok = decodeFile(speex.toByteArray(), pcm);
        } catch (IOException | InterruptedException e) {
            Logcat.e(TAG, "save speex file: " + e);
        }
        final boolean decoded = ok;
        final String path = pcm.getAbsolutePath();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one set or cleared in the meantime
                // decides who is told.
                if (listener == null) return;
                if (decoded) {
                    listener.onAsrStart(path);
                } else {
                    listener.onAsrError();
                }
            }
        });
    }

    private boolean decodeFile(byte[] speex, File pcm) throws IOException {
        if (speex.length == 0) {
            Logcat.e(TAG, "no speex data");
            return false;
        }
        // All collected bytes are decoded as one block, so the total must be a whole number of
        // frames. For example, 380 bytes decode as ten frames, while 381 gives null and an error.
        SpeexDecoder decoder = SpeexStreamHandler.newDecoder();
        byte[] out = SpeexStreamHandler.decode(decoder, speex, 0, speex.length);
        if (out == null) {
            Logcat.e(TAG, "speex decode failed, length " + speex.length);
            return false;
        }
        // Creates the cache subdirectory on first use; an existing one is left alone.
        dir.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(pcm)) {
            fos.write(out);
        }
        return true;
    }
}

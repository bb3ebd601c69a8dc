/*
 * Singleton that records microphone audio over Bluetooth SCO and feeds it to the speech handler's
 * recognizer. startRecording opens SCO, starts ASR and launches a thread that copies each chunk
 * read into writeAsrData until the flag is cleared. stopRecording clears the flag, closes SCO and
 * posts onStoped to listeners on the main thread. A handler must be set before starting.
 */
package com.jieli.ai_commonlib.sco;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.component.Logcat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙 SCO 录音（设备输入方式 0）：打开 SCO，以语音流方式开始识别，
 * 录音线程把每段 PCM（8 kHz 单声道 16 位）写入识别；停止时关闭 SCO 并通知监听者。
 */
public class ScoManager {
    private static final String TAG = "ScoManager";
    private static final int SAMPLE_RATE = 8000;
    /**
     * 640 bytes are 320 16-bit mono samples, which at 8000 Hz is 40 ms.
     */
    private static final int READ_SIZE = 640;//40 ms

    private static final ScoManager INSTANCE = new ScoManager();
    private final List<OnScoStatsListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BaseSpeechAiHandler mHandler;
    /**
     * Volatile because the recording thread polls it while another thread clears it.
     */
    private volatile boolean recording;

    private ScoManager() {
    }

    public static ScoManager getInstance() {
        return INSTANCE;
    }

    public void setBaseSpeechAiHandler(BaseSpeechAiHandler handler) {
        mHandler = handler;
    }

    public void registerOnScoStatsListener(OnScoStatsListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterOnScoStatsListener(OnScoStatsListener listener) {
        listeners.remove(listener);
    }

    public synchronized void startRecording() {
        // When already recording or with no handler, nothing happens and listeners are not told.
        if (recording || mHandler == null) return;
        AudioManager audioManager = audioManager();
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // At least four reads' worth, 2560 bytes or 160 ms, so the record buffer has room between
        // reads.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), READ_SIZE * 4);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // On failure SCO is closed again and listeners get onStoped, although ASR was never
        // started.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logcat.e(TAG, "AudioRecord init failed");
            audioRecord.release();
            closeSco(audioManager);
            notifyStoped();
            return;
        }
        recording = true;
        // Captured so the thread keeps writing to this handler even if setBaseSpeechAiHandler
        // replaces it.
        final BaseSpeechAiHandler handler = mHandler;
        handler.startAsr("stream");
        audioRecord.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[READ_SIZE];
                while (recording) {
                    int n = audioRecord.read(buf, 0, buf.length);
                    // A negative count is an AudioRecord error code and ends the loop; a zero-byte
                    // read is skipped.
                    if (n < 0) break;
                    // Copies only the n bytes read, because buf is reused for the next read.
                    if (n > 0) handler.writeAsrData(Arrays.copyOf(buf, n));
                }
                // The thread owns the AudioRecord and stops and releases it after its loop;
                // stopRecording never touches it.
                audioRecord.stop();
                audioRecord.release();
            }
        }, "sco-record").start();
        Logcat.i(TAG, "sco recording started");
    }

    public synchronized void stopRecording() {
        if (!recording) return;
        // Clearing the flag lets the thread finish its current read and leave the loop.
        recording = false;
        closeSco(audioManager());
        Logcat.i(TAG, "sco recording stopped");
        notifyStoped();
    }

    private void closeSco(AudioManager audioManager) {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    private AudioManager audioManager() {
        return (AudioManager) ContextUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void notifyStoped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnScoStatsListener listener : new ArrayList<>(listeners)) {
                    listener.onStoped();
                }
            }
        });
    }
}

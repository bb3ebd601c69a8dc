/*
 * A button that tells a tap from a long press on its own and, on a long press, records the
 * microphone on a background thread. ACTION_DOWN schedules longClickTask after the long-press
 * timeout. An ACTION_UP before it fires is a click; an ACTION_UP after it ends the long press and
 * clears isRecording. The record thread writes reads to the file while isRecording holds, then
 * posts the outcome to the main thread. There, discard decides between deleting the file and
 * reporting it. isRecording and discard are volatile because the main thread and the record thread
 * both use them.
 */
package com.jieli.jl_aimate.ui.widget;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.jieli.component.Logcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The speech button. A tap reports onClick. Pressing and holding reports onLongClick and, unless
 * recording is not needed (the speaker's own microphone is used), records the phone microphone as
 * 16 kHz mono 16-bit PCM into a cache file until the finger lifts: onRecordStart, then
 * onLongClickFinish and onRecordEnd(path), or onRecordError.
 */
public class RecordImageButton extends ImageButton {

    public interface RecordButtonListener {
        void onClick();

        void onLongClick();

        void onLongClickFinish();

        void onRecordStart();

        void onRecordEnd(String path);

        void onRecordError(int code, String des);
    }

    /**
     * The code passed to onRecordError: ERROR_INIT when the recorder cannot start, ERROR_WRITE
     * when reading or writing fails mid-recording.
     */
    private static final int ERROR_INIT = 1;
    private static final int ERROR_WRITE = 2;
    private static final int SAMPLE_RATE = 16000;
    private static final String TAG = "RecordImageButton";

    private RecordButtonListener mListener;
    /**
     * Read only when the long press fires, so changing it during a press affects that same press
     * only if done before the timeout.
     */
    private boolean notNeedRecord;
    private boolean isLongClick;
    /** True while the record thread should keep reading. */
    private volatile boolean isRecording;
    /** Set by stopRecording: the file is dropped instead of being reported. */
    private volatile boolean discard;
    /**
     * On the main looper, so the long-press task and every listener call made after recording run
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RecordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordButtonListener(RecordButtonListener listener) {
        mListener = listener;
    }

    public void setNotNeedRecord(boolean notNeedRecord) {
        this.notNeedRecord = notNeedRecord;
    }

    public boolean isNotNeedRecord() {
        return notNeedRecord;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action so the button keeps the whole gesture. ACTION_MOVE is not
        // handled, so sliding the finger away does not cancel a long press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isLongClick = false;
                mHandler.postDelayed(longClickTask, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                // Cancels the pending long press, so a quick tap never starts recording later.
                mHandler.removeCallbacks(longClickTask);
                if (isLongClick) {
                    finishLongClick();
                } else {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(longClickTask);
                if (isLongClick) {
                    finishLongClick();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mListener != null) {
            mListener.onClick();
        }
        return true;
    }

    /**
     * Stops a running recording and drops its file; nothing more is reported for it.
     */
    public void stopRecording() {
        // discard is read only in the result the record thread posts, so setting it here drops
        // that file. If nothing is recording, the flag is simply reset by the next startRecording.
        discard = true;
        isRecording = false;
    }

    private final Runnable longClickTask = new Runnable() {
        @Override
        public void run() {
            isLongClick = true;
            if (mListener != null) {
                mListener.onLongClick();
            }
            if (!notNeedRecord) {
                startRecording();
            }
        }
    };

    private void finishLongClick() {
        isLongClick = false;
        // Reported before the file, so a listener stopping recognition here does not stop the
        // recognition of the new file.
        if (mListener != null) {
            mListener.onLongClickFinish();
        }
        // The record loop sees this after its current read returns; the file is reported later
        // through mHandler, after onLongClickFinish.
        isRecording = false;
    }

    private void startRecording() {
        // Blocks a second recording only while the flag is set. After finishLongClick, a new press
        // can start while the old thread is still closing its file.
        if (isRecording) return;
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns 0 or a negative code when the format is unsupported, so no
        // recorder is built and the same init error is reported.
        final AudioRecord audioRecord = bufferSize <= 0 ? null : new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (mListener != null) {
                mListener.onRecordError(ERROR_INIT, "录音初始化失败");
            }
            return;
        }
        File dir = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        final File file = new File(dir, "record_" + System.currentTimeMillis() + ".pcm");
        // Cleared before recording starts, so a stopRecording aimed at an earlier run does not
        // drop this file.
        discard = false;
        isRecording = true;
        audioRecord.startRecording();
        if (mListener != null) {
            mListener.onRecordStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, bufferSize, file);
            }
        }, TAG).start();
    }

    /** Runs on the record thread: writes the microphone to file, then reports on the main thread. */
    private void record(AudioRecord audioRecord, int bufferSize, final File file) {
        String error = null;
        byte[] buffer = new byte[bufferSize];
        try (FileOutputStream out = new FileOutputStream(file)) {
            while (isRecording) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code; throwing it routes the failure
                // through the same catch as a write error.
                if (len < 0) {
                    throw new IOException("read error " + len);
                }
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // Clears the flag so that, after a failure, the next long press is not blocked by the
            // guard in startRecording.
            isRecording = false;
            error = e.getMessage();
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
        Logcat.i(TAG, "record finished : " + file + " , " + file.length() + " bytes");
        final String err = error;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // discard wins over everything, even an error. With no listener, the file is kept
                // and nothing is reported. After an error, the partly written file stays on disk
                // and only the message is reported.
                if (discard) {
                    file.delete();
                } else if (mListener == null) {
                    return;
                } else if (err != null) {
                    mListener.onRecordError(ERROR_WRITE, err);
                } else {
                    mListener.onRecordEnd(file.getPath());
                }
            }
        });
    }
}

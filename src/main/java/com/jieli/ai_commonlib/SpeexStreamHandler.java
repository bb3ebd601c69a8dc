/*
 * Decodes live speex notifications from the device into PCM chunks and hands each chunk to the
 * listener, optionally copying all PCM into a cache file. startDecodeVoice opens a session with a
 * fresh decoder, decodeVoiceStream handles each notification, and stopDecodeVoice ends the
 * session. The static newDecoder and decode are also used by SpeexHandler.
 */
package com.jieli.ai_commonlib;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.component.Logcat;

import org.xiph.speex.SpeexDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * 语音流输入（设备输入方式 2）：把设备发来的 speex 帧解码为 PCM，逐段交给识别。
 * 每个通知可含多帧，见 {@link #FRAME_SIZE}。
 */
public class SpeexStreamHandler {
    private static final String TAG = "SpeexStreamHandler";
    /**
     * 设备语音帧格式：speex 窄带（mode 0）8 kHz 单声道、质量 8，每帧 160 个采样编码为 38 字节，
     * 解码后为 320 字节 16 位小端 PCM。一个通知由若干完整帧首尾相接组成（长度为 38 的整数倍）。
     */
    private static final int FRAME_SIZE = 38;
    private static final int SPEEX_MODE = 0;
    private static final int SAMPLE_RATE = 8000;

    public interface OnSeexStreamHandlerListener {
        void onStream(byte[] data);

        void onAsrError();
    }

    private OnSeexStreamHandlerListener listener;
    /**
     * Read only in startDecodeVoice, so it takes effect only for sessions started after it is set.
     */
    private boolean saveOut;
    private SpeexDecoder decoder;
    private FileOutputStream out;

    /**
     * @param saveOut 是否把解码后的 PCM 另存为文件（缓存目录 speex_stream.pcm）
     */
    public void setSaveOut(boolean saveOut) {
        this.saveOut = saveOut;
    }

    public void setOnSeexStreamHandlerListener(OnSeexStreamHandlerListener listener) {
        this.listener = listener;
    }

    public synchronized void startDecodeVoice() {
        // Stopping first closes any file left open by an earlier session, and the fresh decoder
        // carries no state over from it.
        stopDecodeVoice();
        decoder = newDecoder();
        if (saveOut && ContextUtil.getContext() != null) {
            try {
                // The file is opened without append, so each session overwrites the previous copy.
                // If opening fails, decoding continues without saving.
                out = new FileOutputStream(new File(ContextUtil.getContext().getCacheDir(), "speex_stream.pcm"));
            } catch (IOException e) {
                Logcat.e(TAG, "save out: " + e);
            }
        }
    }

    public synchronized void decodeVoiceStream(byte[] data) {
        // Data arriving before start or after stop is dropped silently.
        if (decoder == null || data == null) return;
        byte[] pcm = decode(decoder, data, 0, data.length);
        // A bad notification reports an error but leaves the session open, so later notifications
        // are still decoded.
        if (pcm == null) {
            Logcat.e(TAG, "bad speex data, length " + data.length);
            if (listener != null) listener.onAsrError();
            return;
        }
        if (out != null) {
            try {
                out.write(pcm);
            } catch (IOException e) {
                Logcat.e(TAG, "save out: " + e);
            }
        }
        if (listener != null) listener.onStream(pcm);
    }

    public synchronized void stopDecodeVoice() {
        decoder = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    static SpeexDecoder newDecoder() {
        SpeexDecoder decoder = new SpeexDecoder();
        // Configures narrowband mode at 8000 Hz with one channel, matching the frame layout
        // described for FRAME_SIZE.
        decoder.init(SPEEX_MODE, SAMPLE_RATE, 1, false);
        return decoder;
    }

    /**
     * 解码 data[offset, offset+length) 中的整帧，长度不是帧长整数倍或数据损坏时返回 null
     */
    static byte[] decode(SpeexDecoder decoder, byte[] data, int offset, int length) {
        // Rejects empty input and any length that is not a multiple of 38. For example, 76 passes
        // as two frames, while 75 returns null.
        if (length <= 0 || length % FRAME_SIZE != 0) return null;
        // Each frame yields 160 samples of 2 bytes, so 76 input bytes allocate 640 output bytes.
        byte[] pcm = new byte[length / FRAME_SIZE * 2 * 160];
        int pos = 0;
        try {
            for (int i = offset; i < offset + length; i += FRAME_SIZE) {
                decoder.processData(data, i, FRAME_SIZE);
                // Advances by the byte count the decoder reports, so decoded frames land back to
                // back.
                pos += decoder.getProcessedData(pcm, pos);
            }
        } catch (StreamCorruptedException e) {
            return null;
        }
        // Output that does not fill the buffer exactly is treated as corrupt.
        return pos == pcm.length ? pcm : null;
    }
}

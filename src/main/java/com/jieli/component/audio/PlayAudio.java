/*
 * Plays audio bytes held in memory with a streaming AudioTrack on its own thread. run reads the
 * format from a WAV header if one is present; otherwise it treats the bytes as 16 kHz mono 16-bit
 * PCM. It then writes the samples in chunks and finally tells the listener.
 */
package com.jieli.component.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jieli.component.Logcat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a WAV (or bare 16 kHz mono 16-bit PCM) held in memory with an AudioTrack, once, on its
 * own thread.
 */
public class PlayAudio extends Thread {
    private final byte[] mData;
    private final OnPlayListener mListener;

    public PlayAudio(byte[] data, OnPlayListener listener) {
        super("PlayAudio");
        mData = data;
        mListener = listener;
    }

    @Override
    public void run() {
        // These defaults stay in force for bare PCM and for a WAV file with no "fmt " chunk.
        int sampleRate = 16000;
        int channels = 1;
        int bits = 16;
        int offset = 0;
        int length = mData.length;
        // RIFF integers are little-endian; the absolute gets below do not move the buffer's
        // position.
        ByteBuffer buf = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
        // A RIFF/WAVE file: the "fmt " chunk gives the format and the "data" chunk the samples.
        if (mData.length > 12 && "RIFF".equals(new String(mData, 0, 4)) && "WAVE".equals(new String(mData, 8, 4))) {
            // Chunks start after the 12-byte RIFF header, and each has a 4-byte id and a 4-byte
            // size.
            int pos = 12;
            while (pos + 8 <= mData.length) {
                String id = new String(mData, pos, 4);
                int size = buf.getInt(pos + 4);
                if ("fmt ".equals(id)) {
                    // Inside "fmt ", channels sit 2 bytes into the body, the sample rate 4 bytes
                    // in, and bits per sample 14 bytes in.
                    channels = buf.getShort(pos + 10);
                    sampleRate = buf.getInt(pos + 12);
                    bits = buf.getShort(pos + 22);
                } else if ("data".equals(id)) {
                    offset = pos + 8;
                    // The length is clipped to the bytes actually present, so a truncated file
                    // does not read past the array.
                    length = Math.min(size, mData.length - offset);
                    break;
                }
                // Odd-sized chunks carry one pad byte. For example, a 16-byte fmt chunk at 12
                // moves pos to 36, so data begins at 44.
                pos += 8 + size + (size & 1);
            }
        }
        // Any channel count other than 2 plays as mono, and any bit depth other than 8 plays as
        // 16-bit.
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        AudioTrack track = null;
        try {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                    Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
            track.play();
            int end = offset + length;
            while (offset < end) {
                int written = track.write(mData, offset, Math.min(4096, end - offset));
                // A zero or negative write, meaning nothing written or an error code, ends
                // playback early.
                if (written <= 0) break;
                offset += written;
            }
            track.stop();
        } catch (Exception e) {
            Logcat.w("PlayAudio", "play failed " + e);
        } finally {
            if (track != null) track.release();
        }
        // The listener is called even after a failure, and only once the track has been released.
        if (mListener != null) mListener.onFinish();
    }

    public interface OnPlayListener {
        void onFinish();
    }
}

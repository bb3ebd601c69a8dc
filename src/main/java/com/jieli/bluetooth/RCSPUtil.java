package com.jieli.bluetooth;

import java.util.HashMap;
import java.util.Map;

/**
 * Tagged frames in the data of a speaker's reply (0x96, 0x97).
 */
public class RCSPUtil {

    /**
     * Splits data into frames of [length, 4-character tag, value], where length counts the tag and
     * the value. {9, 'A','L','C','F', 0,0,0,0x0F} gives "ALCF" -> {0,0,0,0x0F}. Parsing stops at a
     * frame that runs past the end or is shorter than its tag; the frames before it are kept.
     */
    public static Map<String, byte[]> getFrameDatas(byte[] data) {
        Map<String, byte[]> frames = new HashMap<>();
        int i = 0;
        while (i < data.length) {
            int len = data[i] & 0xff;
            if (len < 4 || i + 1 + len > data.length) break;
            String tag = new String(data, i + 1, 4);
            byte[] value = new byte[len - 4];
            System.arraycopy(data, i + 5, value, 0, value.length);
            frames.put(tag, value);
            i += 1 + len;
        }
        return frames;
    }
}

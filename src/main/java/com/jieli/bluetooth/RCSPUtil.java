package com.jieli.bluetooth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RCSPUtil {

    /** Frames of [length (tag and value), 4-character tag, value] in a 0x96/0x97 reply; stops at a bad one. */
    public static Map<String, byte[]> getFrameDatas(byte[] data) {
        Map<String, byte[]> frames = new HashMap<>();
        int i = 0;
        while (i < data.length) {
            int len = data[i] & 0xff;
            if (len < 4 || i + 1 + len > data.length) break;
            String tag = new String(data, i + 1, 4);
            frames.put(tag, Arrays.copyOfRange(data, i + 5, i + 1 + len));
            i += 1 + len;
        }
        return frames;
    }
}

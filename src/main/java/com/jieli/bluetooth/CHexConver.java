/*
 * Formats bytes as spaced upper-case hex and packs an int to and from four big-endian bytes.
 */
package com.jieli.bluetooth;

/** Hex text and big-endian integers for the command bytes. */
public class CHexConver {

    /** {0x96, 0x06} gives "96 06". */
    public static String byte2HexStr(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // Reads only the first len bytes; len above data.length throws.
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(' ');
            // Masking keeps a negative byte to two digits, so (byte) 0x96 prints 96.
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static int bytesToInt(byte[] data) {
        // Uses the first four bytes, so {0, 0, 1, 2} gives 258.
        return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    }

    public static byte[] intToBigBytes(int n) {
        // The casts keep the low eight bits of each shift, so 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }
}

/*
 * Builds the pieces of a request signature: a random nonce, a UTC creation timestamp, and a Base64
 * SHA-1 digest over their concatenation with the robot id.
 */
package com.jieli.ai.deepbrain.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 请求签名工具：随机串、创建时间及摘要 Base64(SHA-1(nonce + created + robotId))
 */
public class SecretUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * SecureRandom is thread-safe, so one shared instance serves every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each character is drawn uniformly from the 62 letters and digits. A length of 0 gives an
     * empty string, and a negative length throws from the StringBuilder.
     */
    public static String generateNonceStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String getCreatedTime() {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. Setting
        // UTC makes the literal Z suffix accurate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String doPasswordDigest(String nonce, String created, String robotId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes, which Base64 with NO_WRAP turns into 28 characters with no
            // trailing newline. A null argument concatenates as "null".
            byte[] data = digest.digest((nonce + created + robotId).getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

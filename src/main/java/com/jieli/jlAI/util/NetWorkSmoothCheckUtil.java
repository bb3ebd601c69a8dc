/*
 * One shared timer for one request at a time: startRequest records the start, endRequest stores
 * the elapsed time, and isNotSmooth compares the last measured time with the limit.
 */
package com.jieli.jlAI.util;

/**
 * 网络请求计时：一次请求超过 NOT_SMOOTH_TIME 毫秒即认为网络不顺畅；没有开始的请求不计时
 */
public class NetWorkSmoothCheckUtil {
    private static final long NOT_SMOOTH_TIME = 5000;
    private static final NetWorkSmoothCheckUtil instance = new NetWorkSmoothCheckUtil();
    private long startTime;
    private long takeTime;

    public static NetWorkSmoothCheckUtil getInstance() {
        return instance;
    }

    public void startRequest() {
        startTime = System.currentTimeMillis();
        // Resetting here keeps isNotSmooth false while a request is still running.
        takeTime = 0;
    }

    public void endRequest() {
        // A zero startTime means no request is open, so a second endRequest stores 0. Ending 6000
        // ms after start stores 6000, which is over 5000, so isNotSmooth is true.
        takeTime = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
        startTime = 0;
    }

    public boolean isNotSmooth() {
        return takeTime > NOT_SMOOTH_TIME;
    }
}

/*
 * Holds one process-wide FIFO of strings. Each method locks the single instance, so every call on
 * its own is atomic. A pair of calls, such as isEmpty followed by poll, is not atomic.
 */
package com.jieli.ai_commonlib.utils;

import java.util.LinkedList;

/**
 * 识别请求队列：每次开始识别放入一项，每个识别结果或错误取出一项。
 * 队列取空后的结果才是最新一次输入的结果，之前的结果被丢弃。
 */
public class AsrQueue {
    private static final AsrQueue INSTANCE = new AsrQueue();
    private final LinkedList<String> queue = new LinkedList<>();

    private AsrQueue() {
    }

    public static AsrQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String item) {
        queue.offer(item);
    }

    public synchronized String poll() {
        // Returns null when the queue is empty.
        return queue.poll();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void clear() {
        queue.clear();
    }
}

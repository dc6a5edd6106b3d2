package com.view.ppcs.api.queue;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 音视频帧队列：回调线程放入，解析线程取出
 */
public class ReadStreamQueue {
    /**
     * pull 等待新帧的最长时间，队列空时让解析线程不空转
     */
    private static final long PULL_TIMEOUT_MS = 20;

    /**
     * Unbounded, so add never blocks the callback thread; size() shows how far parsing lags
     * behind.
     */
    private final LinkedBlockingQueue<ReadBuff> queue = new LinkedBlockingQueue<ReadBuff>();

    public void add(ReadBuff readBuff) {
        // offer throws NullPointerException on null; nulls are dropped here instead.
        if (readBuff != null) {
            queue.offer(readBuff);
        }
    }

    /**
     * 取出最早的一帧，最多等待 PULL_TIMEOUT_MS，没有时返回 null
     */
    public ReadBuff pull() {
        try {
            return queue.poll(PULL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the parsing thread's own loop can see it and stop.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int size() {
        return queue.size();
    }

    public void removeAll() {
        queue.clear();
    }

    /**
     * 一帧数据。bytes 是数据前 size 个字节的副本，因为回调方会复用它的缓冲区，解码器也按数组长度取帧。
     */
    public class ReadBuff {
        public byte[] bytes; //帧数据
        public int size; //数据长度
        public int frameType; //帧类型，1 为 I 帧，10 为音频
        public int fps; //帧率
        public int time; //时间
        public int allTime; //总时间（音频帧为音频格式）
        public int userId; //请求编号

        public ReadBuff(int size, byte[] data, int frameType, int fps, int time, int allTime, int userId) {
            this.size = size;
            // size must be between 0 and data.length: a larger size pads with zeros, a negative
            // one throws NegativeArraySizeException.
            this.bytes = Arrays.copyOf(data, size);
            this.frameType = frameType;
            this.fps = fps;
            this.time = time;
            this.allTime = allTime;
            this.userId = userId;
        }
    }
}

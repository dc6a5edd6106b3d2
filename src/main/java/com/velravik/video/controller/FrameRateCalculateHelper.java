/*
 * Estimates video frame rate from a sliding window of up to capacity frame timestamps, in
 * milliseconds. offer() appends only timestamps later than the newest and drops the oldest when
 * full; getFrameRate() divides 1000 by the mean gap; clear() empties the window.
 */
package com.velravik.video.controller;

import android.util.Log;

import java.util.LinkedList;

/**
 * Function: 根据最近的帧时间戳估算视频帧率
 */
public class FrameRateCalculateHelper {
    private int mChannel = -1;
    private int mFrameRate = -1;
    private LinkedList<Long> mCacheList;
    private int mTotalSize;

    public static final int DEFAULT_FRAME_RATE = 15;

    public FrameRateCalculateHelper(int channel, int capacity, int initFrameRate) {
        mTotalSize = capacity;
        mCacheList = new LinkedList<>();
        mChannel = channel;
    }

    /**
     * Fewer than two samples, a zero mean gap, or a result of 40 or more or of 5 or less all yield
     * 15. For example, a 20 ms mean gives 50 and a 250 ms mean gives 4, and both fall back to 15.
     */
    private synchronized int calculateFrameRate() {
        int frameRate = DEFAULT_FRAME_RATE;
        if (mCacheList == null || mCacheList.size() <= 1) {
            return frameRate;
        }
        int frameSumDiff = 0;
        long previous = 0;
        for (Long value : mCacheList) {
            // A timestamp of 0 is treated as having no predecessor, so it starts the sum.
            if (previous == 0) {
                previous = value;
                continue;
            }
            frameSumDiff = (int) (frameSumDiff + (value - previous));
            previous = value;
        }
        // The sum covers size-1 gaps. For example, 50 samples at 66 ms give 3234/49 = 66, and
        // 1000/66 = 15.
        int avgValue = frameSumDiff / (mCacheList.size() - 1);
        if (avgValue == 0) {
            return frameRate;
        } else {
            frameRate = 1000 / avgValue;
        }
        if (frameRate >= 40 | frameRate <= 5) {
            frameRate = DEFAULT_FRAME_RATE;
        }
        return frameRate;
    }

    /**
     * Accepts a timestamp only if it is greater than the newest one, so duplicates and backward
     * jumps are ignored; an empty window accepts anything.
     */
    private synchronized boolean isUsefulTime(long time) {
        if (mCacheList != null) {
            if (mCacheList.size() == 0) {
                return true;
            } else {
                return mCacheList.getLast() < time;
            }
        }
        return false;
    }

    public synchronized void clear() {
        if (mCacheList != null) {
            mCacheList.clear();
        }
        mChannel = -1;
        // The window keeps its capacity, so frames offered after a restart fill it again.
        mFrameRate = -1;
    }

    public int getChannel() {
        return mChannel;
    }

    /**
     * Logs each computed value.
     */
    public int getFrameRate() {
        mFrameRate = calculateFrameRate();
        Log.e("frameRate", "frameRate = " + mFrameRate);
        return mFrameRate;
    }

    /**
     * Once the window holds capacity entries, each accepted timestamp removes the oldest, keeping
     * the size fixed.
     */
    public synchronized void offer(long time) {
        if (mCacheList != null && isUsefulTime(time)) {
            if (mCacheList.size() < mTotalSize) {
                mCacheList.add(time);
            } else {
                if (mCacheList.size() > 0) {
                    mCacheList.removeFirst();
                }
                mCacheList.addLast(time);
            }
        }
    }
}

/*
 * Buffers frames handed to sendVideoData in a bounded queue and passes them, one at a time, to the
 * distribute callback on a single worker thread. start() makes a one-thread executor that runs
 * run(). That loop optionally waits for a buffer to fill, blocks while paused, polls the queue,
 * normalises the codec, optionally paces frames by their timestamps and calls the callback. When
 * the queue is full, the producer side enters drop mode and discards frames until a key frame
 * arrives with the queue nearly empty; each queued frame's timestamp feeds the frame-rate window
 * behind getVideoFps(). stop() wakes a paused worker, ends the loop, waits for the executor,
 * releases the callback and clears the queue and window.
 */
package com.velravik.video.controller;

import android.os.SystemClock;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.constant.DataCode;
import com.velravik.video.callback.DistributeCallback;
import com.velravik.video.callback.OnRecordCmdCallback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Function:  缓存并分发音视频数据
 */
public class DistributeController implements Runnable {

    private static final String TAG = DistributeController.class.getSimpleName();

    /**
     * Names worker threads with the class name and a counter, e.g. "DistributeController#0", then
     * "#1" for the next executor; the factory is static, so all instances share the counter.
     */
    private static final ThreadFactory THREADFACTORY = new ThreadFactory() {
        private AtomicInteger mThreadCount = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG + "#" + mThreadCount.getAndIncrement());
        }
    };

    /**
     * Only passed on to the frame-rate helper.
     */
    private int mChannel;

    // if the sendAv speed faster than the dispatch control is open, the dispatch speed will slow down
    private boolean mLimitSpeed = false;

    /**
     * Created by the first sendVideoData call with capacity mMaxSize; until then run() skips its
     * body on every pass.
     */
    private BlockingQueue<AvData> mCacheQueue;
    private ExecutorService mExecutor;

    private DistributeCallback mCallback;
    private String mDeviceId;

    /**
     * With the buffer cache on, run() withholds frames while mIsCaching is set and the queue holds
     * fewer than mCacheFrameSize entries.
     */
    private boolean mUseBufferCache = false;
    private int mCacheFrameSize = 0;

    /**
     * Queue capacity and the size at which sendVideoData starts dropping.
     */
    private int mMaxSize = 80;
    /**
     * Pacing reference: the timestamp and wall-clock time of the last paced frame; a zero system
     * time means no reference yet.
     */
    private long preFrameTimeStamp = 0, preSystemTimeStamp = 0;
    private Object mPauseLock = new Object();

    // 丢帧模式 true:  丢弃新来的帧，直到队列几乎为空时收到下一个关键帧
    // false： 正常模式
    private boolean mDropMode = false;
    /**
     * Window of the last 50 accepted timestamps.
     */
    private FrameRateCalculateHelper mFrameRateCalculateHelper;
    /**
     * When set, sendVideoData blocks on a full queue instead of dropping frames.
     */
    private boolean mNeverNotDrop = false;
    /**
     * Volatile because callers write these flags while the worker thread reads them.
     */
    private volatile boolean mIsRunning;
    private volatile boolean mIsPausing = false;

    private boolean mIsFirst = true;
    /**
     * Set by start() and whenever the queue drains; cleared once the queue reaches the cache size.
     */
    private boolean mIsCaching = false;

    private OnRecordCmdCallback mOnRecordCmdCallback;


    private long mPreDistributeTime=0;

    // 限速时交替减去 1ms 的计数
    private long sleepControlCount = 0;


    public DistributeController(String deviceId, int channel) {
        this.mDeviceId = deviceId;
        mChannel = channel;
        mFrameRateCalculateHelper = new FrameRateCalculateHelper(channel, 50, FrameRateCalculateHelper.DEFAULT_FRAME_RATE);
    }

    /**
     * 纠正码流类型，海思的h265统一成h265
     */
    public AvData adjustDataCode(AvData avData) {
        // 海思的h265统一成h265
        if (avData.getData_code() == DataCode.H265_HISILICON) {
            // The frame is changed in place and the same instance is returned.
            avData.setData_code(DataCode.H265);
        }
        return avData;
    }

    /**
     * Reads byte 4 as the NAL unit header and sets key_frame to 1 for key frames; the data must
     * hold at least five bytes. For H.264, 0x65 gives type 5 and counts as key, while 0x41 gives
     * type 1 and does not; every type other than 1 counts as key. For H.265, the type is bits 1 to
     * 6, so 0x40 gives 32 (VPS). Only that type, or an existing flag, makes a key frame.
     */
    public AvData adjustKeyFrame(AvData avData) {
        boolean isKeyFrame = false;
        if (avData.getData_code() == DataCode.H264) {
            // NAL 类型
            int sliceType = avData.getData()[4] & 0x1f;
            if (sliceType == 0x01) {
                //p帧
                isKeyFrame = false;
            } else {
                //i帧
                isKeyFrame = true;
            }
        } else if (avData.getData_code() == DataCode.H265) {
            if (avData.getKey_frame() == 1) {
                //已标记为关键帧
                isKeyFrame = true;
            } else {
                int sliceType = (avData.getData()[4] & 0x7e) >> 1;
                if (sliceType == 32) {
                    //i帧
                    isKeyFrame = true;
                }
            }
        } else {
            // Codes other than H.264 and H.265 are returned untouched.
            return avData;
        }
        // The flag is only ever set here, never cleared.
        if (isKeyFrame) {
            avData.setKey_frame(1);
        }
        return avData;
    }

    public int getCacheFrameSize() {
        return mCacheFrameSize;
    }

    public OnRecordCmdCallback getOnRecordCmdCallback() {
        return mOnRecordCmdCallback;
    }

    /**
     * Recomputes from the current window on each call.
     */
    public int getVideoFps() {
        if (mFrameRateCalculateHelper != null) {
            return mFrameRateCalculateHelper.getFrameRate();
        } else {
            return FrameRateCalculateHelper.DEFAULT_FRAME_RATE;
        }
    }

    public boolean isDropMode() {
        return mDropMode;
    }

    public boolean isLimitSpeed() {
        return mLimitSpeed;
    }

    public boolean isRunning() {
        return mIsRunning;
    }


    public boolean isUseBufferCache() {
        return mUseBufferCache;
    }

    /**
     * Only raises the flag; the worker blocks at its next check, so a frame it is already handling
     * is still delivered.
     */
    public void pause() {
        mIsPausing = true;
    }

    /**
     * Zeroing the pacing reference makes the next frame start a new one, instead of being compared
     * with a reference taken before the pause.
     */
    public void resume() {
        mIsPausing = false;
        preFrameTimeStamp = 0;
        preSystemTimeStamp = 0;
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
        }
    }

    /**
     * Each pass applies the buffer gate and the pause wait, then waits up to 300 ms for one frame,
     * until setIsRunning(false).
     */
    @Override
    public void run() {
        while (isRunning()) {
            if (mCacheQueue != null) {

                // Example with a cache size of 10: while caching, a queue of 4 makes the pass
                // restart at once. At 10, caching ends and frames flow even as the queue shrinks,
                // until it is empty again.
                if (isUseBufferCache()) {
                    if (mCacheQueue.size() < getCacheFrameSize() && mIsCaching) {
                        continue;
                    }
                    if (mCacheQueue.size() >= getCacheFrameSize()) {
                        mIsCaching = false;
                    }
                }
                // The loop checks mIsPausing again after each wakeup, so a notifyAll that arrives
                // while still paused keeps the thread waiting. The flag is checked holding the lock
                // resume() notifies under, so a resume() between the check and the wait is not
                // missed. stop() calls resume() first so this thread can leave the wait.
                synchronized (mPauseLock) {
                    while (mIsPausing) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // The timeout makes the loop recheck isRunning at least every 300 ms even with
                    // no input.
                    AvData avData = mCacheQueue.poll(300, TimeUnit.MILLISECONDS);
                    if (avData != null) {
                        avData = adjustDataCode(avData);
                        if (isLimitSpeed()) {
                            // Pacing holds a frame back until as much wall time has passed as its
                            // timestamp advanced since the previous frame.
                            if (preSystemTimeStamp == 0) {
                                preFrameTimeStamp = avData.getTime_stamp();
                                preSystemTimeStamp = System.currentTimeMillis();
                            } else {
                                long curSystemTimeStamp = System.currentTimeMillis();
                                // A timestamp going backwards is not waited for, but still becomes
                                // the new reference.
                                if (avData.getTime_stamp() >= preFrameTimeStamp) {
                                    long sampleSleepTime = avData.getTime_stamp() - preFrameTimeStamp;
                                    long realSleepTime = curSystemTimeStamp - preSystemTimeStamp;
                                    // Example: timestamps 40 ms apart with 10 ms of real time gone
                                    // give a wait of 30, or 29 on even counts. Gaps over 2000 ms
                                    // are not waited for.
                                    if (realSleepTime < sampleSleepTime && sampleSleepTime <= 2000) {
                                        long waitTime = sampleSleepTime - realSleepTime;
                                        if (sleepControlCount % 2 == 0) {
                                            waitTime -= 1;
                                        }
                                        if (waitTime < 0) {
                                            waitTime = 0;
                                        }
                                        SystemClock.sleep(waitTime);
                                    }
                                }
                                // The reference is taken after the sleep, so this frame's callback
                                // time counts toward the next frame's elapsed time.
                                preFrameTimeStamp = avData.getTime_stamp();
                             preSystemTimeStamp = System.currentTimeMillis();
                               sleepControlCount++;
                            }
                          }

                        // read once: stop() on another thread may drop the callback meanwhile
                        DistributeCallback callback = mCallback;
                        if (callback != null) {
                            // Runs on the worker thread; a slow callback delays all later frames.
                            callback.onDistributeAvData(mDeviceId, avData);
                            mPreDistributeTime=System.currentTimeMillis();
                        }
                    }

                    // Also checked after a timed-out poll, so an empty queue always restarts
                    // caching.
                    if (isUseBufferCache()) {
                        if (mCacheQueue.size() <= 0) {
                            mIsCaching = true ;//队列已空，重新开始缓存
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs on the worker once the loop has ended, emptying what stop() may already have
        // cleared.
        if (mCacheQueue != null) {
            mCacheQueue.clear();
        }
        if (mFrameRateCalculateHelper != null) {
            mFrameRateCalculateHelper.clear();
        }
    }

    /**
     * Producer side, called for each incoming frame.
     */
    public void sendVideoData(AvData avData) {

        if (mCacheQueue == null) {
            mCacheQueue = new ArrayBlockingQueue<AvData>(mMaxSize);
        }

        try {
            if (mIsFirst) {
                mIsFirst = false;
            }
            // In this mode a full queue blocks the calling thread until the worker takes a frame.
            if (mNeverNotDrop) {

                mCacheQueue.put(avData);
                mFrameRateCalculateHelper.offer(avData.getTime_stamp());
            } else {

                // With the default size of 80, a frame arriving while 80 are queued is discarded
                // and drop mode begins.
                if (mCacheQueue.size() == mMaxSize) {
                    setDropMode(true);
                    return;
                }

                // In drop mode every frame is discarded until a key frame comes while the queue
                // holds 0 or 1 frames. That frame is queued and normal mode returns, so decoding
                // resumes from a key frame.
                if (isDropMode()) {
                    AvData tempData = adjustKeyFrame(avData);
                    if (tempData.getKey_frame() == 1 && mCacheQueue.size() < 2) {
                        // key frame不用丢弃
                        mCacheQueue.put(avData);
                        setDropMode(false);
                        mFrameRateCalculateHelper.offer(avData.getTime_stamp());
                    }
                } else {

                    mCacheQueue.put(avData);
                    mFrameRateCalculateHelper.offer(avData.getTime_stamp());
                }

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setCacheFrameSize(int cacheFrameSize) {
        mCacheFrameSize = cacheFrameSize;
    }

    public void setDistributeCallback(DistributeCallback callback) {
        mCallback = callback;
    }

    public void setDropMode(boolean isDropMode) {
        this.mDropMode = isDropMode;
    }

    public void setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    public void setIslimitSpeed(boolean limitSpeed) {
        mLimitSpeed = limitSpeed;
    }

    /**
     * Only a queue created afterwards gets the new capacity; an existing queue keeps its own,
     * while the full check compares against the new value.
     */
    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }

    public void setNeverNotDrop(boolean neverNotDrop) {
        mNeverNotDrop = neverNotDrop;
    }

    public void setOnRecordCmdCallback(OnRecordCmdCallback onRecordCmdCallback) {
        mOnRecordCmdCallback = onRecordCmdCallback;
    }

    public void setUseBufferCache(boolean useBufferCache) {
        mUseBufferCache = useBufferCache;
    }

    /**
     * mIsCaching is reset on every call, even when the worker is already running.
     */
    public void start() {
        mIsCaching = true;
        if (!isRunning()) {
            if (mExecutor == null) {
                mExecutor = Executors.newFixedThreadPool(1, THREADFACTORY);
            }
            setIsRunning(true);
            mExecutor.execute(this);
        }
    }

    /**
     * resume() comes first so a paused worker can leave its wait and see the running flag cleared.
     */
    public void stop() {
        if (isRunning()) {
            resume();
            setIsRunning(false);
            if (mExecutor != null) {
                mExecutor.shutdown();
                // The loop ends (its poll waits at most 300 ms) before a later start() makes a new
                // executor, so two loops never share the queue.
                try {
                    mExecutor.awaitTermination(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mExecutor = null;
            }
        }

        // 释放回调
        if (mCallback != null) {
            mCallback.release();
        }
        // Clearing the field makes the worker's local-copy check skip any frame polled after this
        // point.
        mCallback = null;

        if (mCacheQueue != null) {
            mCacheQueue.clear();
        }
        if (mFrameRateCalculateHelper != null) {
            mFrameRateCalculateHelper.clear();
        }
    }
}

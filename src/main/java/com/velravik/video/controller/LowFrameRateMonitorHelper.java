/*
 * Counts frames reported through addFrame per second and switches a NORMAL/LOW status when enough
 * consecutive seconds cross a threshold. An Rx interval on the Android main thread ticks first
 * after 3 s and then every second. The first tick only starts counting; each later tick records
 * the count in a short history, derives the next status and notifies the listener on a change. The
 * thresholds and run lengths default to 0 and are meant to be set before startMonitor().
 */
package com.velravik.video.controller;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Function: 每秒统计一次帧数，连续若干次不高于告警帧率时通知帧率过低（onFrameRateStatusChanged），
 * 之后连续若干次不低于安全帧率时通知帧率恢复正常（onFrameRateStatusChanged）
 */
public class LowFrameRateMonitorHelper {

    public enum FrameRateStatus {LOW, NORMAL}

    /**
     * LOW is reached after mAlertLastTime consecutive seconds with at most mAlertLowFrameRate
     * frames.
     */
    private int mAlertLowFrameRate;
    private int mAlertLastTime;
    /**
     * NORMAL is restored after mSafeLastTime consecutive seconds with at least
     * mSafeNormalFrameRate frames.
     */
    private int mSafeNormalFrameRate;
    private int mSafeLastTime;

    /**
     * Starts as NORMAL and is left unchanged by stopMonitor().
     */
    private FrameRateStatus mFrameRateState = FrameRateStatus.NORMAL;
    private long mLastTime = 0;
    private Subscription mSubscription = null;

    private String mDeviceId;
    private boolean mIsStarted = false;
    private OnLowFrameRateListener mOnLowFrameRateListener = null;

    /**
     * Per-second counts, newest last, trimmed to the longer of the two run lengths.
     */
    private LinkedList<Integer> mRateRecordQueue = new LinkedList<>();
    private int mFrameCount = 0;


    public LowFrameRateMonitorHelper(String deviceId) {
        this.mDeviceId = deviceId;
    }

    private boolean isStarted() {
        return mIsStarted;
    }

    private void setIsStarted(boolean isStarted) {
        mIsStarted = isStarted;
    }

    /**
     * Records the last second's count and returns the next status without storing it; the tick
     * callback assigns it. Example: alert rate 5, run 3, history [8, 4, 3, 2] gives three counts
     * of at most 5, so NORMAL becomes LOW. A count between the two thresholds keeps the current
     * status.
     */
    private synchronized FrameRateStatus statisticsFrameRate() {
        boolean isAlert = true;
        if (mRateRecordQueue != null) {
            mRateRecordQueue.offer(mFrameCount);
        }
        thinCacheQueue();
        // 首先判断当前帧数是否不高于告警帧率
        if (mFrameCount <= mAlertLowFrameRate) {
            // 判断是否连续处于低帧率
            if (mRateRecordQueue.size() >= mAlertLastTime) {
                // Walks back from the newest entry over exactly mAlertLastTime entries.
                for (int i = mRateRecordQueue.size() - 1; i > mRateRecordQueue.size() - 1 - mAlertLastTime; i--) {
                    if (mRateRecordQueue.get(i) <= mAlertLowFrameRate) {
                        // 满足，继续检查
                    } else {
                        isAlert = false;
                        break;
                    }
                }
            } else {
                // Fewer seconds recorded than the run length cannot trigger a change.
                isAlert = false;
            }
            // 满足两个条件执行相应状态改变
            if (isAlert && mFrameRateState == FrameRateStatus.NORMAL) {
                return FrameRateStatus.LOW;
            }

        } else if (mFrameCount >= mSafeNormalFrameRate) {
            if (mRateRecordQueue.size() >= mSafeLastTime) {
                // Same backward walk over the newest mSafeLastTime entries.
                for (int i = mRateRecordQueue.size() - 1; i > mRateRecordQueue.size() - 1 - mSafeLastTime; i--) {
                    if (mRateRecordQueue.get(i) >= mSafeNormalFrameRate) {
                        // 满足，继续检查
                    } else {
                        isAlert = false;
                        break;
                    }
                }
            } else {
                isAlert = false;
            }
            if (isAlert && mFrameRateState == FrameRateStatus.LOW) {
                return FrameRateStatus.NORMAL;
            }
        }
        return mFrameRateState;
    }


    /**
     * 只用保存必要帧率
     */
    private void thinCacheQueue() {
        // Keeps just enough history for the longer of the two checks.
        int max = Math.max(mAlertLastTime, mSafeLastTime);
        if (mRateRecordQueue != null) {
            while (mRateRecordQueue.size() > max) {
                mRateRecordQueue.poll();
            }
        }
    }

    /**
     * Counts only after the first tick has started monitoring; synchronized with
     * statisticsFrameRate so a count is not lost while a tick reads it.
     */
    public synchronized void addFrame(String ip) {
        if (isStarted()) {
            mFrameCount++;
        }
    }

    public void setAlertLastTime(int time) {
        mAlertLastTime = time;
    }

    public void setAlertLowFrameRate(int rate) {
        mAlertLowFrameRate = rate;
    }

    public void setOnLowFrameRateListener(OnLowFrameRateListener listener) {
        mOnLowFrameRateListener = listener;
    }

    public void setSafeLastTime(int time) {
        mSafeLastTime = time;
    }

    public void setSafeNormalFrameRate(int rate) {
        mSafeNormalFrameRate = rate;
    }

    /**
     * Returns early while a live subscription exists, so repeated calls do not start a second
     * timer. With the 3000 ms delay, the first statistic comes at about 4 s and covers the second
     * after the start tick.
     */
    public void startMonitor() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            return;
        }

        Log.e("LowFrame" ,"startMonitor");
        // 开始计算帧率
        mSubscription = Observable
                .interval(3000, 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // 1：开始计数  2:统计 3:清零 4:统计结果是否需要处理
                        // The first tick only starts the count: no second has been counted yet.
                        if (!isStarted()) {
                            mFrameCount = 0;
                            setIsStarted(true);
                            return;
                        }
                        // The previous status is kept so that a listener call happens only when
                        // the status actually changes.
                        FrameRateStatus preState = mFrameRateState;
                        FrameRateStatus nextState = statisticsFrameRate();
                        mFrameRateState = nextState;

                        Log.e("LowFrame" ,
                                "onFrameRateStatusChanged mFrameState = " + mFrameRateState);

                        if (preState != nextState) {
                            // 状态已发生变化
                            Log.e("LowFrame" ,"onFrameRateStatusChanged");
                            if (mOnLowFrameRateListener != null) {
                                mOnLowFrameRateListener.onFrameRateStatusChanged(mDeviceId, mFrameRateState);
                            }
                        }
                        //清零
                        mFrameCount = 0;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Unsubscribing stops the ticks, and clearing the started flag makes addFrame stop counting
     * until the next start tick.
     */
    public void stopMonitor() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        Log.e("LowFrame" ,"stopMonitor");
        mSubscription = null;
        // Stopping leaves the history and the current status as they are, so a later
        // startMonitor() carries them forward; its first tick starts a new count.
        setIsStarted(false);
    }

    /**
     * Called on the Android main thread, from the interval's observeOn scheduler.
     */
    public interface OnLowFrameRateListener {
        void onFrameRateStatusChanged(String deviceId, FrameRateStatus state);
    }

}

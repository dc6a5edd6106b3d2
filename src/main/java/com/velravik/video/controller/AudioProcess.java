/*
 * Queues live audio frames up to a byte cap and hands them in arrival order to an
 * OnAudioDataProcessed callback on its own thread. sendAudioData and run share the queue under the
 * object's monitor: producers enqueue and notify, and the worker waits, takes one frame and calls
 * the callback outside the lock. Frames are dropped until start runs, and stop empties the queue
 * and wakes the worker so it exits.
 */
package com.velravik.video.controller;

import com.velravik.sdk.device.bean.AvData;

import java.util.LinkedList;

/**
 * Function: 实时音频缓冲，在自己的线程中把音频帧依次交给回调
 */
public class AudioProcess implements Runnable {
    private static final String TAG = AudioProcess.class.getSimpleName();

    private final LinkedList<AvData> mQueue = new LinkedList<>();
    private int mQueueBytes = 0;

    // true: 缓冲满时丢弃最旧的帧  false: 丢弃新来的帧
    private boolean mDropOldData = false;
    private int mSampleRate = 8000;
    private volatile boolean mIsRunning = false;
    private volatile OnAudioDataProcessed mCallback;

    public OnAudioDataProcessed getCallback() {
        return mCallback;
    }

    public void setOnAudioDataProcessCallback(OnAudioDataProcessed callback) {
        mCallback = callback;
    }

    public void setDropOldData(boolean dropOldData) {
        mDropOldData = dropOldData;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * The buffer holds at most one second of 16-bit mono audio at the sample rate; frames beyond
     * that are dropped, the oldest or the new one as setDropOldData says.
     */
    public synchronized void sendAudioData(AvData data) {
        if (!mIsRunning || data == null) {
            return;
        }
        // At the default 8000 Hz the cap is 16000 bytes, for example 50 frames of 320 bytes.
        int maxBytes = mSampleRate * 2;
        if (mDropOldData) {
            // Evicts the oldest frames until the new one fits; an empty queue takes any frame,
            // even one larger than the cap.
            while (!mQueue.isEmpty() && mQueueBytes + data.getSize() > maxBytes) {
                mQueueBytes -= mQueue.removeFirst().getSize();
            }
        } else if (!mQueue.isEmpty() && mQueueBytes + data.getSize() > maxBytes) {
            return;
        }
        mQueue.addLast(data);
        mQueueBytes += data.getSize();
        notifyAll();
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            // Each start after a stop launches a new worker thread.
            new Thread(this, TAG).start();
        }
    }

    public synchronized void stop() {
        mIsRunning = false;
        mQueue.clear();
        mQueueBytes = 0;
        notifyAll();
    }

    @Override
    public void run() {
        while (mIsRunning) {
            AvData data;
            synchronized (this) {
                // Rechecks mIsRunning after each wake, so the notifyAll in stop ends the wait.
                while (mIsRunning && mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!mIsRunning) {
                    return;
                }
                data = mQueue.removeFirst();
                mQueueBytes -= data.getSize();
            }
            // Read once into a local so that a callback set to null between the check and the call
            // is never invoked.
            OnAudioDataProcessed callback = mCallback;
            if (callback != null) {
                callback.onAudioDataProcessed(data);
            }
        }
    }

    public interface OnAudioDataProcessed {
        void onAudioDataProcessed(AvData data);
    }
}

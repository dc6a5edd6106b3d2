/*
 * Routes one device's raw audio and video frames to per-channel distribute controllers and their
 * decoder helpers, and passes decoded frames on to registered frame listeners. start() builds a
 * DistributeController with its own DecoderHelper for each configured channel. The inner video
 * callback counts traffic and frames, then hands each frame to the controller for its channel;
 * decoded output comes back through onDecodedData. Audio goes to each channel's record callback,
 * and for live video only through an AudioProcess that insertAudioDataCallback must create first.
 * A custom callback, when set, receives every frame in place of all of this handling.
 */
package com.velravik.video.controller;

import android.content.Context;
import android.util.Log;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.callback.data.OnAudioDataCallback;
import com.velravik.sdk.device.callback.data.OnVideoDataCallback;
import com.velravik.sdk.device.constant.MsgType;
import com.velravik.video.callback.OnDecodedDataCallback;
import com.velravik.video.callback.OnFigureOutFrameListener;
import com.velravik.video.callback.OnRecordCmdCallback;
import com.velravik.video.callback.OnRecordInitResultCallback;
import com.velravik.video.constant.Category;
import com.velravik.video.decode.DecoderHelper;
import com.velravik.video.jni.Decoder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device 视频类型处理器
 *
 */

public class RawDataProcessor implements OnDecodedDataCallback {

    /**
     * Keyed by channel number; start() fills it and stop() empties it, and the frame callbacks
     * look controllers up here for every packet.
     */
    private ConcurrentHashMap<Integer, DistributeController> mDistributeController = new ConcurrentHashMap<>();
    private TrafficMonitorHelper mTrafficMonitorHelper;
    private LowFrameRateMonitorHelper mLowFrameRateMonitorHelper;

    /**
     * pause, resume, startRecord and stopRecord all use the first entry as their key, so they need
     * a non-empty array; start needs it non-null.
     */
    private int[] mChannels;

    /**
     * When true, video frames are routed by their own channel number even if only one channel is
     * configured; the audio path ignores this flag.
     */
    private boolean mIsNvrOrDvr;
    private String mDeviceId;

    private boolean mIsOneChannel;
    /**
     * Created on the first registration; the copy-on-write list lets onDecodedData iterate while
     * listeners are added or removed.
     */
    private CopyOnWriteArrayList<OnFigureOutFrameListener> mOnFigureOutFrameListenerList;

    private Context mContext;

    private Category mCategory;
    /**
     * Read once into a local by the inner callbacks, so clearing it during a call cannot null it
     * between the check and the use.
     */
    private OnVideoDataCallback mCustomVideoDataCallback;
    private OnAudioDataCallback mCustomAudioDataCallbakc;
    /**
     * Set by insertAudioDataCallback; receives audio either as raw packets or, for live video,
     * after the AudioProcess.
     */
    private OnAudioDataCallback mInsertAudioCallback;

    private boolean mIsFishDev = false;
    /**
     * These three values are copied into a DecoderHelper only when start() creates it, so
     * setAudioParam must come before start to reach new channels.
     */
    private int mAudioSampleRate;
    private int mAudioChannel;
    private int mAudioSampleBit;
    /**
     * Exists only while an insert callback is set for a live-video category.
     */
    private AudioProcess mAudioProcess;

    /**
     * The low-frame-rate thresholds are fixed here, but the monitor only begins watching once
     * registOnLowFrameRateListener is called.
     */
    public RawDataProcessor(Context context, String deviceId, Category category, int[] channels, boolean isFishDev, boolean isNvrDvr) {
        mDeviceId = deviceId;
        mIsNvrOrDvr = isNvrDvr;
        mContext = context;
        mCategory = category;
        mChannels = channels;
        mIsFishDev = isFishDev;
        mTrafficMonitorHelper = new TrafficMonitorHelper(context, deviceId);
        mLowFrameRateMonitorHelper = new LowFrameRateMonitorHelper(deviceId);
        mLowFrameRateMonitorHelper.setAlertLowFrameRate(20);
        mLowFrameRateMonitorHelper.setAlertLastTime(3);
        mLowFrameRateMonitorHelper.setSafeNormalFrameRate(30);
        mLowFrameRateMonitorHelper.setSafeLastTime(3);
    }

    /**
     * Compares the same four fields as isSame; a null device id on the other processor gives false
     * even if both ids are null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof RawDataProcessor) {

            RawDataProcessor processor = (RawDataProcessor) o;
            return Arrays.equals(processor.mChannels, mChannels)
                    && processor.mCategory == mCategory
                    && processor.mDeviceId != null
                    && processor.mDeviceId.equals(mDeviceId)
                    && processor.mIsFishDev == mIsFishDev;
        } else {
            return false;
        }
    }

    /**
     * Hands out the inner audio sink so a caller can feed device audio into this processor.
     */
    public OnAudioDataCallback getAudioDataCallback() {
        return mAudioDataCallback;
    }

    public Category getCategory() {
        return mCategory;
    }

    public int[] getChannels() {
        return mChannels;
    }

    /**
     * 获取当前流量
     */
    public String getCurrentTraffic() {
        // Returns the last second's traffic, for example 1536 bytes giving "1.50KB/s"; the
        // fallback string uses an upper-case S.
        if (mTrafficMonitorHelper != null) {
            return mTrafficMonitorHelper.getPrettyTrafficStat(TrafficMonitor.Unit.SECOND);
        } else {
            return "0B/S";
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public synchronized OnVideoDataCallback getVideoRawDataCallback() {
        return mVideoRawDataCallback;
    }

    /**
     * 向视频流插入音频
     * 如果传入null，则表示移除
     */
    public void insertAudioDataCallback(Category category, int sampleRate, OnAudioDataCallback callback) {
        // Null stops the AudioProcess and drops it.
        if (callback == null) {
            if (mAudioProcess != null) {
                mAudioProcess.stop();
            }
            mAudioProcess = null;
        } else if (callback != mInsertAudioCallback) {
            if (mAudioProcess != null) {
                mAudioProcess.stop();
            }
            // Only live video gets a new AudioProcess; for other categories the audio callback
            // forwards packets directly.
            if (category == Category.LIVE_VIDEO) {
                mAudioProcess = new AudioProcess();
                mAudioProcess.setDropOldData(true);
                mAudioProcess.setSampleRate(sampleRate);
                mAudioProcess.start();
            }
        }
        mInsertAudioCallback = callback;
    }


    public boolean isOneChannel() {
        // True only for exactly one channel, and this decides which controller receives audio and,
        // unless the device is an NVR or DVR, video.
        return mChannels != null && mChannels.length == 1;
    }

    /**
     * Same test as equals, but against raw values, so a caller can check for a match before
     * building a processor.
     */
    public boolean isSame(String deviceId, Category category, int[] channels, boolean isFishDev) {
        return deviceId != null
                && deviceId.equals(mDeviceId)
                && category == mCategory
                && Arrays.equals(channels, mChannels)
                && isFishDev == mIsFishDev;
    }

    @Override
    public synchronized void onDecodedData(int type, long prt, int width, int height, ByteBuffer bb, int size, int index) {
        if (mOnFigureOutFrameListenerList != null) {
            for (OnFigureOutFrameListener onFigureOutFrameListener : mOnFigureOutFrameListenerList) {
                onFigureOutFrameListener.onFigureOutFrame(mDeviceId, type, width, height, bb, prt, size, index);
            }
        }
    }

    /**
     * Acts on the first channel's controller only; any other channels keep running.
     */
    public void pause() {
        if (mDistributeController != null) {
            DistributeController distributeController = mDistributeController.get(mChannels[0]);
            if (distributeController != null) {
                distributeController.pause();
            }
        }
    }

    /**
     * 注册监听，以用于显示视频图像
     */
    public void registOnFigureOutFrameListener(OnFigureOutFrameListener onFigureOutFrameListener) {
        // A listener already in the list is not added twice.
        if (mOnFigureOutFrameListenerList == null) {
            mOnFigureOutFrameListenerList = new CopyOnWriteArrayList<>();
        }
        if (!mOnFigureOutFrameListenerList.contains(onFigureOutFrameListener)) {
            mOnFigureOutFrameListenerList.add(onFigureOutFrameListener);
        }
        Log.e("DevicePlayHelper", "registOnFigureOutFrameListener , device ID = " + mDeviceId +
                "; mOnFigureOutFrameListenerList size = " + mOnFigureOutFrameListenerList.size());
    }

    /**
     * Sets the listener and starts monitoring; frames are counted by the video callback via
     * addFrame.
     */
    public void registOnLowFrameRateListener(LowFrameRateMonitorHelper.OnLowFrameRateListener onLowFrameRateListener) {
        if (mLowFrameRateMonitorHelper != null) {
            mLowFrameRateMonitorHelper.setOnLowFrameRateListener(onLowFrameRateListener);
            mLowFrameRateMonitorHelper.startMonitor();
        }
    }

    /**
     * If the helper's one-second timer is already running, this only swaps the listener.
     */
    public void registTrafficMonitor(TrafficMonitorHelper.OnTrafficMonitorListener onTrafficMonitorListener) {
        if (mTrafficMonitorHelper != null) {
            mTrafficMonitorHelper.startMonitor(mDeviceId, onTrafficMonitorListener);
        }
    }

    public synchronized void removeCustomAudioDataCallback() {
        mCustomAudioDataCallbakc = null;
    }

    public synchronized void removeCustomVideoRawDataCallback() {
        mCustomVideoDataCallback = null;
    }

    public void resume() {
        if (mDistributeController != null) {
            DistributeController distributeController = mDistributeController.get(mChannels[0]);
            if (distributeController != null) {
                distributeController.resume();
            }
        }
    }

    public void setAudioParam(int sampleRate, int channel, int sampleBit) {
        mAudioSampleRate = sampleRate;
        mAudioChannel = channel;
        mAudioSampleBit = sampleBit;
    }

    public synchronized void setCustomAudioDataCallback(OnAudioDataCallback customAudioDataCallbakc) {
        mCustomAudioDataCallbakc = customAudioDataCallbakc;
    }

    public synchronized void setCustomVideoRawDataCallback(OnVideoDataCallback videoDataCallback) {
        mCustomVideoDataCallback = videoDataCallback;
    }

    /**
     * Works in two phases: it first stops and removes controllers for channels not in mChannels,
     * then adds any missing ones, so calling it again leaves running channels alone.
     */
    public void start() {
        if (mDistributeController != null) {
            Iterator<Integer> iterator = mDistributeController.keySet().iterator();
            while (iterator.hasNext()) {
                int ch_no = iterator.next();
                boolean exist = false;
                for (int channel : mChannels) {
                    if (ch_no == channel) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // Removing through the key-set iterator is allowed on a ConcurrentHashMap.
                    mDistributeController.remove(ch_no).stop();
                }
            }

            for (int channel : mChannels) {
                if (!mDistributeController.containsKey(channel)) {
                    DistributeController distributeController = new DistributeController(mDeviceId, channel);
                    if (mCategory == Category.MP4_TRANS) {
                        // For MP4_TRANS the controller is set never to drop data.
                        distributeController.setNeverNotDrop(true);
                    }
                    DecoderHelper distributeCallback = new DecoderHelper(mContext, channel);
                    distributeCallback.setOnDecodedDataCallback(this);
                    // Fish devices decode to YUV420 and all others to BGR32.
                    distributeCallback.setOutType(mIsFishDev ? Decoder.COLOR_FORMAT_YUV420 : Decoder.COLOR_FORMAT_BGR32);
                    distributeCallback.setAudioParam(mAudioSampleRate, mAudioChannel, mAudioSampleBit);
                    distributeController.setDistributeCallback(distributeCallback);
                    // The same DecoderHelper is both the distribute target and the record command
                    // target, so recording and audio calls reach that channel's decoder.
                    distributeController.setOnRecordCmdCallback(distributeCallback);
                    // Speed limiting is on for every category except live video.
                    distributeController.setIslimitSpeed(mCategory != Category.LIVE_VIDEO);
                    // The controller is put in the map before starting, so incoming frames can
                    // find it as soon as it runs.
                    mDistributeController.put(channel, distributeController);
                    distributeController.start();
                    distributeCallback.start();
                }
            }
        }
    }

    /**
     * Records only the first channel, passing that controller's video fps; the outcome arrives
     * through the given callback.
     */
    public void startRecord(String folder, OnRecordInitResultCallback callback) {
        if (mDistributeController != null) {
            DistributeController distributeController = mDistributeController.get(mChannels[0]);
            if (distributeController != null) {
                OnRecordCmdCallback onRecordCmdCallback = distributeController.getOnRecordCmdCallback();
                if (onRecordCmdCallback != null) {
                    onRecordCmdCallback.onStartRecord(folder,distributeController.getVideoFps(), callback);
                }
            }
        }
    }

    /**
     * Stops each controller as it is removed; clear() then empties anything that remains.
     */
    public void stop() {
        if (mDistributeController != null) {
            for (int ch : mDistributeController.keySet()) {
                mDistributeController.remove(ch).stop();
            }
            mDistributeController.clear();
        }
    }

    public void stopRecord() {
        if (mDistributeController != null) {
            DistributeController distributeController = mDistributeController.get(mChannels[0]);
            if (distributeController != null) {
                OnRecordCmdCallback onRecordCmdCallback = distributeController.getOnRecordCmdCallback();
                if (onRecordCmdCallback != null) {
                    onRecordCmdCallback.onStopRecord();
                }
            }
        }
    }

    /**
     * Clears only the frame listeners; the traffic and frame-rate monitors and the custom
     * callbacks stay as they are.
     */
    public void unregistAll() {
        if (mOnFigureOutFrameListenerList != null) {
            mOnFigureOutFrameListenerList.clear();
        }
    }

    public void unregistOnFigureOutFrameListener(OnFigureOutFrameListener onFigureOutFrameListener) {
        if (mOnFigureOutFrameListenerList != null) {
            mOnFigureOutFrameListenerList.remove(onFigureOutFrameListener);
            Log.e("DevicePlayHelper", "unregistOnFigureOutFrameListener , device ID = " + mDeviceId +
                    "; mOnFigureOutFrameListenerList size = " + mOnFigureOutFrameListenerList.size());
        }
    }

    public void unregistOnLowFrameRateListener() {
        if (mLowFrameRateMonitorHelper != null) {
            mLowFrameRateMonitorHelper.setOnLowFrameRateListener(null);
            mLowFrameRateMonitorHelper.stopMonitor();
        }
    }

    public void unregistTrafficMonitor() {
        if (mTrafficMonitorHelper != null) {
            // The helper's stopMonitor also resets all of its traffic totals.
            mTrafficMonitorHelper.stopMonitor(mDeviceId);
        }
    }

    private OnVideoDataCallback mVideoRawDataCallback = new OnVideoDataCallback() {
        @Override
        public void onRecieve(String deviceId, MsgType msgType, AvData data) {
            OnVideoDataCallback customVideoDataCallback = mCustomVideoDataCallback;
            if (customVideoDataCallback != null) {
                // Forwards this processor's device id, not the one that came with the frame.
                customVideoDataCallback.onRecieve(mDeviceId, msgType, data);
                return;
            }

            // Frames for another device id are ignored.
            if (deviceId.equals(mDeviceId)) {
                if (mTrafficMonitorHelper != null) {
                    // A null frame counts as 0 bytes.
                    mTrafficMonitorHelper.addTrafficStat(System.currentTimeMillis(), data != null ? data.getSize() : 0);
                }
                if (mLowFrameRateMonitorHelper != null) {
                    mLowFrameRateMonitorHelper.addFrame(deviceId);
                }
                if (mDistributeController != null) {
                    DistributeController distributeController = null;
                    // Example: channels {1} on a non-NVR device send every frame to controller 1
                    // whatever its channel number; on an NVR the frame's own channel number must
                    // be 1 to match.
                    if (isOneChannel() && !mIsNvrOrDvr) {
                        distributeController = mDistributeController.get(mChannels[0]);
                    } else {
                        distributeController = mDistributeController.get(data.getCh_no());
                    }
                    // Frames are dropped when no controller exists for the channel or it is not
                    // running, such as before start() or after stop().
                    if (distributeController != null && distributeController.isRunning()) {
                        distributeController.sendVideoData(data);
                    }
                }
            }
        }
    };

    private OnAudioDataCallback mAudioDataCallback = new OnAudioDataCallback() {
        @Override
        public void onRecieve(String deviceId, MsgType msgType, AvData data) {
            OnAudioDataCallback customAudioDataCallback = mCustomAudioDataCallbakc;
            if (customAudioDataCallback != null) {
                // Unlike the video path, this forwards the incoming device id.
                customAudioDataCallback.onRecieve(deviceId, msgType, data);
                return;
            }
            if (deviceId.equals(mDeviceId)) {

                // Outside live video, raw audio goes straight to the insert callback and to the
                // channel's record callback.
                if (mCategory != Category.LIVE_VIDEO) {
                    if (mInsertAudioCallback != null)
                        mInsertAudioCallback.onRecieve(deviceId, msgType, data);
                    if (mDistributeController != null) {
                        DistributeController distributeController = null;
                        // Audio uses the single channel whenever there is one, without the NVR or
                        // DVR check that video applies.
                        if (isOneChannel()) {
                            distributeController = mDistributeController.get(mChannels[0]);
                        } else {
                            distributeController = mDistributeController.get(data.getCh_no());
                        }
                        if (distributeController != null && distributeController.isRunning()) {
                            OnRecordCmdCallback onRecordCmdCallback = distributeController.getOnRecordCmdCallback();
                            if (onRecordCmdCallback != null) {
                                onRecordCmdCallback.onAudioDataReceive(deviceId, msgType, data);
                            }
                        }
                    }
                } else {
                    // In live video without an AudioProcess, meaning no insert callback, audio is
                    // dropped.
                    if (mAudioProcess != null) {
                        if (mAudioProcess.getCallback() == null) {
                            // Installed once per AudioProcess, so it keeps the device id and
                            // message type of the first packet that arrived after the process was
                            // created.
                            mAudioProcess.setOnAudioDataProcessCallback(new AudioProcess.OnAudioDataProcessed() {

                                @Override
                                public void onAudioDataProcessed(AvData data) {
                                    if (data == null) {
                                        return;
                                    }
                                    if (mInsertAudioCallback != null)
                                        mInsertAudioCallback.onRecieve(deviceId, msgType, data);

                                    if (mDistributeController != null) {
                                        DistributeController distributeController = null;
                                        if (isOneChannel()) {
                                            distributeController = mDistributeController.get(mChannels[0]);
                                        } else {
                                            distributeController = mDistributeController.get(data.getCh_no());
                                        }
                                        if (distributeController != null && distributeController.isRunning()) {
                                            OnRecordCmdCallback onRecordCmdCallback = distributeController.getOnRecordCmdCallback();
                                            if (onRecordCmdCallback != null) {
                                                onRecordCmdCallback.onAudioDataReceive(deviceId, msgType, data);
                                            }
                                        }
                                    }
                                }

                            });
                        }
                        // Every packet passes through the AudioProcess, and its output comes back
                        // in the callback above.
                        mAudioProcess.sendAudioData(data);
                    }
                }

            }
        }
    };

}

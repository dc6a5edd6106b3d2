package com.velravik.video.jni;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velravik.video.mp4.Mp4Recorder;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频解码器
 * 该class实现音视频解码功能
 * *
 */
public class Decoder {
    private static byte[] buffer=new byte[8];
    /**
     * 解码类型,H.264
     */
    public static final int DECODE_TYPE_H264 = 1;
    /**
     * 解码类型,H.265
     */
    public static final int DECODE_TYPE_H265 = 4;
    /**
     * 解码类型,MPEG4
     */
    public static final int DECODE_TYPE_MPEG4 = 3;

    private AtomicBoolean screenShot = new AtomicBoolean(false);
    /**
     * 视频格式
     * */
    private int mFormat = -1;
    private static final String META_DATA_KEY = "app_key";
    /**
     * Set and read by the native layer, which uses it to hold its per-instance state; the Java
     * side never touches it.
     */
    private long cdata;//jni 层获取，请勿修改
    private Bitmap bitmap;
    private int mWidth;
    private int mHeight;
    private AtomicBoolean mCanUse = new AtomicBoolean(false);

    /**
     * 视频格式，采用YUV420格式，默认该属性
     */
    public static final int COLOR_FORMAT_YUV420 = 0;

    /**
     * 视频格式，采用RGB565格式，一般用于直接显示，小画面质量尚可
     */
    public static final int COLOR_FORMAT_RGB565LE = 1;

    /**
     * BGR32
     */
    public static final int COLOR_FORMAT_BGR32 = 2;
    private int colorFormat;

    private int mType;

    private Mp4Recorder mp4Recorder;

    static {
        System.loadLibrary("decoder");
    }

    /**
     * The native side is initialized before mType is stored, so any failure inside nativeInit
     * leaves mType unset.
     */
    public Decoder(Context context, int decodeType) {
        // Returns "" when the package has no application info or no meta-data, and null when the
        // meta-data has no "app_key" entry.
        String appKey = getAppKey(context);
        nativeInit(context, appKey, decodeType);
        this.mType = decodeType;
    }

    //获取appKey,请勿修改该函数
    private String getAppKey(Context context) {
        String appKey = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == ai) {
                return appKey;
            }

            Bundle metaData = ai.metaData;
            if (null == metaData) {
                return appKey;
            }
            // A non-String value under "app_key" throws ClassCastException here; only
            // NameNotFoundException is caught below.
            appKey = (String) metaData.get(META_DATA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appKey;
    }

    /**
     * 校验授权
     */
    public static native boolean nativeCheckAuth(Context context, String appKey);

    private native void nativeInit(Context context, String appKey, int decodeType);


    /**
     * 分配解码用的编码数据内存(C堆）
     *
     * @param bufLen 长度
     * @return 解码用的编码数据内存(C堆）对应的DirectBuffer
     */
    public native ByteBuffer allocDecodeBuffer(int bufLen);

    /**
     * 判断decoder是否可用
     *
     * @return boolean
     */
    public boolean canUse() {
        return mCanUse.get();
    }

    public native void changeResolution();

    /**
     * 编码数据提交接口
     *
     * @param directbuf 调用allocDecodeBuffer函数获取到的DirectBuffer
     * @param buffLen 写入长度
     * @param timestamp 时间戳
     * @param keyFrame 是否关键帧
     */
    public native void consumeNalUnitsFromDirectBuffer(ByteBuffer directbuf, int buffLen, long timestamp, boolean keyFrame);

    /**
     * 获取一帧的RGB888数据
     *
     * @param handlerBuffer 返回的RGB888数据的 DirectBuffer
     * @return 视频的时间戳
     */
    public native long copyFrameDataToRGB(ByteBuffer handlerBuffer);

    /**
     * 待解码数据输入
     *
     * @param inDirectBuf 调用allocDecodeBuffer函数获取到的DirectBuffer
     * @param inLen 写入长度
     * @param outDirectBuf 调用allocDecodeBuffer函数获取到的DirectBuffer
     * @param outLen
     * @return 解码后输出数据
     */
    public synchronized native long decodeFrameToDirectBuffer(ByteBuffer inDirectBuf, int inLen, ByteBuffer outDirectBuf, int outLen);

    /**
     * 销毁
     */
    public void destroy() {
        // Cleared before the native teardown so callers checking canUse() stop feeding frames
        // before native resources go away.
        mCanUse.set(false);
        nativeDestroy();
    }

    /**
     * 销毁对象
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private native void nativeDestroy();

    /**
     * 释放allocDecodeBuffer函数获取到的DirectBuffer内存
     *
     * @param buf DirectBuffer
     * @return 返回0时成功，非0失败
     */
    public native int freeDecodeBuffer(ByteBuffer buf);

    /**
     * 获取架子格式
     * */
    public int getFormat(){
        return mFormat;
    }

    /**
     * 获取设定的高度值
     *
     * @return 设定的高度值
     */
    public native int getHeight();

    /**
     * 获取输出的数据大小
     *
     * @return 输出的数据大小
     */
    public native int getOutputByteSize();

    public int getType(){
        return mType;
    }

    /**
     * 获取设定的宽度值
     *
     * @return 设定的宽度值
     */
    public native int getWidth();

    /**
     * 是否有待解码的数据
     *
     * @return ture表示有待解码的数据，反之没有
     */
    public native boolean isFrameReady();

    /**
     * 注册音视频帧回调
     * @param callback 回调函数
     */
    public synchronized native void registerOnRecordFrameCallback(OnRecordFrameCallback callback);

    /**
     * 设置decoder的状态
     *
     * @param canUse boolean
     */
    public void setCanUse(boolean canUse) {
        mCanUse.set(canUse);
    }

    /***
     * 设置输出像素的格式 是yuv还是rgb888颜色格式
     *
     * @param format 输出的颜色类型，可选择{@link #COLOR_FORMAT_YUV420}
     *               ，{@link #COLOR_FORMAT_RGB565LE}
     */
    public void setFormat(int format) {
        // The decoder becomes usable only once a format is set; before that canUse() stays false.
        this.mFormat = format;
        nativeSetFormat(format);
        setCanUse(true);
    }

    private native void nativeSetFormat(int mFormat);

    /**
     * * 目标高度
     *
     * @param height 高度值
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * 目标宽度
     *
     * @param width 宽度值
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * 开始录制
     */
    native int startRecord(String path,int maxDuration,int sampleRate, int channelCount, int sampleBits);

    /**
     * The fps argument is passed on as the recorder's frame rate, so it must be a positive
     * frames-per-second value.
     */
    public int startRecordv(String path,int fps,int sampleRate, int channelCount, int sampleBits,int width,int height) {
        mp4Recorder = new Mp4Recorder();
        mp4Recorder.setRecordFilePath(path);
        mp4Recorder.setFps(fps);
        mp4Recorder.setSampleRate(sampleRate);
        mp4Recorder.setChannel(channelCount);
        mp4Recorder.setWidth(width);
        mp4Recorder.setHeight(height);
        mp4Recorder.setSampleBit(sampleBits);
        // A result of 1 means MediaCodec encodes YUV frames pushed through writeVideoData; 2 means
        // the native side delivers frame addresses via the callback.
        int startResult = mp4Recorder.start();
        // 2 表示未启用编码器，需通过回调接收帧地址
        if (startResult == 2) {
           // The callback is only registered in address mode, since in YUV mode frames arrive
           // through writeVideoData instead.
           registerOnRecordFrameCallback(mp4Recorder);
        }
        return startResult;
    }


    /**
     * 停止录制
     */
    native void stopRecord();

    public void stopRecordv() {
        // Unregistering first stops new frame addresses from arriving while the recorder is
        // shutting down. This needs a prior startRecordv, otherwise mp4Recorder is null.
        unregisterOnRecordFrameCallback(mp4Recorder);
        mp4Recorder.stop();
    }

    /**
     * 停止音视频帧回调
     * @param callback 回调函数
     */
    public synchronized native void unregisterOnRecordFrameCallback(OnRecordFrameCallback callback);

    native int writeAudioData(byte[] data);

    /**
     * Returns -1 when no recording has been started, otherwise the recorder's result: -1 for null
     * data, 1 otherwise.
     */
    public int writeAudioDatav(byte[] data) {
        if (null != mp4Recorder) {
            return mp4Recorder.onRecordAudioFrameCallback(data);
        }
        return -1;
    }

    /**
     * Uses the width and height set through setWidth/setHeight, not the decoder's native size;
     * this fails with a null recorder before startRecordv.
     */
    public int writeVideoData(byte[] data) {
        return mp4Recorder.writeVideo(mWidth, mHeight, data);
    }

    /**
     * 对接语音数据就绪回调
     */
    public interface OnRecordFrameCallback {
        /**
         * 视频回调
         * @param width
         * @param height
         * @param data
         */
        public void onRecordFrameCallback(int width, int height, byte[] data);

        /**
         * * 视频回调
         * @param dataAddr
         */
        public void onRecordFrameCallback(long dataAddr);

        /**
         * 音频回调
         * @param data
         * @return
         */
        public int onRecordAudioFrameCallback(byte[] data);
    }



}

/*
 * Records video and audio frames into an MP4 file through a native library. It implements the
 * decoder's frame callbacks and puts incoming frames into small bounded queues. start() picks one
 * of two video paths. In one, a MediaCodec H.264 encoder turns YUV frames into NAL units that go
 * to native writeVideoData. In the other, native frame addresses are written directly. One
 * single-thread executor per stream drains the queues while mIsRunning is set. The video writers
 * pad the file with repeated frames whenever the frames recorded fall behind the count expected
 * from elapsed time, so playback keeps pace with wall-clock time.
 */
package com.velravik.video.mp4;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.velravik.video.jni.Decoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对接(视频对接，语音对接)数据就绪类
 */
public class Mp4Recorder implements Decoder.OnRecordFrameCallback {
    private static final String TAG = "Mp4Recorder";

    static {
        // Every native method declared in this class needs this library loaded before its first
        // call.
        System.loadLibrary("mp4recorder");
    }

    private String mFilePath;//存放地址

    private int mFps;

    private int mChannel;

    private int mSampleRate;

    private int mWidth;

    private int mHeight;

    private boolean mIsRunning;
    private long mp4Handler;

    /**
     * Each writer loop holds its lock for a whole pass, and stop() takes the same lock to wait
     * until that pass ends.
     */
    private ReentrantLock mVideoLock = new ReentrantLock();
    private ReentrantLock mAudioLock = new ReentrantLock();

    private ExecutorService videoEs;
    private ExecutorService audioEs;
    private int mSampleBit;
    /**
     * All three queues hold at most 3 items. offer() returns false when a queue is full, so
     * further frames are dropped instead of blocking the callback thread.
     */
    private ArrayBlockingQueue<byte[]> mYuvVideoFrameCache = new ArrayBlockingQueue<byte[]>(3);
    private ArrayBlockingQueue<Long> mAddrVideoFrameAddrCache = new ArrayBlockingQueue<Long>(3);

    private ArrayBlockingQueue<byte[]> mAudioFrameCache = new ArrayBlockingQueue<byte[]>(3);
    private MediaCodec mMediaCodec;
    /**
     * Milliseconds per frame. setFps() recomputes it, for example 25 fps gives 40 ms.
     */
    private int mFrameInterval = 33;//ms

    /**
     * count is reset by start(). totalCount counts every frame delivered to this recorder,
     * including frames that were dropped.
     */
    private volatile int count = 0;
    private volatile int totalCount = 0;

    /**
     * Zero means no recording has started. calLostFrameCount() returns 0 while it is zero.
     */
    private volatile long firstFrameTime = 0;
    private volatile int recordedFrameCount = 0;
    private int needTotalFrame;

    /**
     * Static, so the thread counter is shared by all recorders. Threads are named "Mp4Recorder#0",
     * "Mp4Recorder#1" and so on.
     */
    private static ThreadFactory THREADFACTORY = new ThreadFactory() {
        private AtomicInteger mThreadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, TAG + "#" + mThreadCount.getAndIncrement());
        }
    };
    private Runnable mVideoRecordRunnable = null;
    private RecordAudioRunnable mAudioRecordRunnable = null;
    /**
     * The encoder's first output buffer that starts with the SPS pattern is kept here. It is
     * prepended to later key frames.
     */
    byte[] pps = null;
    ByteBuffer ppsData;
    /**
     * False until the first encoded frame after the config data has been written. That frame gets
     * no repeated config because the config was just written.
     */
    private boolean hasWriteFirstIFrame = false;

    public Mp4Recorder() {

    }

    /**
     * Expected frames come from elapsed time divided by the frame interval. Example: 1000 ms at 40
     * ms gives 25 expected; with 22 recorded, the result is 3. It is negative or zero when the
     * recording is ahead.
     */
    private int calLostFrameCount() {
        if (firstFrameTime == 0) {
            return 0;
        }
        needTotalFrame = (int) ((float) (System.currentTimeMillis() - firstFrameTime) / mFrameInterval);
        return needTotalFrame - getRecordedFrameCount();
    }

    /**
     * Setting the field to null makes the null checks in the audio callback ignore data until
     * start() builds a new queue.
     */
    private void clearAudioCacheFrame() {
        if (null != mAudioFrameCache) {
            mAudioFrameCache.clear();
            mAudioFrameCache = null;
        }
    }

    private void clearVideoCacheFrame() {
        if (null != mYuvVideoFrameCache) {
            mYuvVideoFrameCache.clear();
            mYuvVideoFrameCache = null;
        }

        if (null != mAddrVideoFrameAddrCache) {
            // Addresses still queued were never handed to the writer, so each one is released
            // before the queue is dropped.
            for (Long framdAddr : mAddrVideoFrameAddrCache) {
                freeVideoDataAddr(framdAddr);
            }
            mAddrVideoFrameAddrCache.clear();
            mAddrVideoFrameAddrCache = null;
        }
    }

    /**
     * Releases a native frame address. This class calls it after writing an address, when the
     * queue rejects one, and when the queue is cleared.
     */
    public native int freeVideoDataAddr(long addr);

    private int getRecordedFrameCount() {
        return recordedFrameCount;
    }

    private void increaseRecordedFrame() {
        recordedFrameCount++;
    }

    /**
     * 是否正在录制
     *
     * @return true 表示正在录制，反之没有
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    public void offerData(byte[] data) {
        if (data == null) return;

        // A negative timeout makes dequeueInputBuffer wait until the encoder frees an input
        // buffer.
        int TIMEOUT_USEC = -1;
        int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputIndex >= 0) {
            ByteBuffer buffer = mMediaCodec.getInputBuffers()[inputIndex];
            buffer.clear();
            buffer.put(data);
            // The presentation time is always 0. Timing in the file relies on the gap filling done
            // by the writer loops.
            mMediaCodec.queueInputBuffer(inputIndex, 0, data.length, 0, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();


        int outputIndex;
        // A zero timeout drains only the output that is ready now, without waiting for the frame
        // just queued.
        while ((outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer byteBuffer = mMediaCodec.getOutputBuffers()[outputIndex];
            // Until config data is captured, each output is only inspected. One that does not
            // match is consumed without being written.
            if (ppsData == null) {
                pps = new byte[bufferInfo.size];
                byteBuffer.get(pps);
                //判断是否是以起始码开头的sps/pps数据
                if (pps[0] == 0 && pps[1] == 0 && pps[2] == 0 && pps[3] == 1 && pps[4] == 103) {
                    ppsData = ByteBuffer.allocateDirect(bufferInfo.size);
                    ppsData.put(pps);
                    ppsData.position(0);
                    writeVideoData(1, true, ppsData,ppsData.capacity());
                }
            } else {
                byteBuffer.position(0);
                if (!hasWriteFirstIFrame) {
                    hasWriteFirstIFrame = true;
                } else if (byteBuffer.get(4) == 0x25 || byteBuffer.get(4) == 0X65) {
                    writeVideoData(1, true, ppsData,ppsData.capacity());
                }
                // Every encoded frame is passed as codec type 1 with the key-frame flag set. The
                // recorded count rises once per encoder output, not once per input.
                writeVideoData(1, true, byteBuffer,bufferInfo.size);
                increaseRecordedFrame();
            }
            mMediaCodec.releaseOutputBuffer(outputIndex, false);
            bufferInfo = new MediaCodec.BufferInfo();
        }
    }

    @Override
    public int onRecordAudioFrameCallback(byte[] data) {
        // Data is offered only while recording and while the queue exists. It is dropped silently
        // when the queue is full.
        if (data != null && isRunning() && mAudioFrameCache != null) {
            try {
                mAudioFrameCache.offer(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns 1 for any non-null data, even when it was not queued.
        if (data == null) {
            return -1;
        }
        return 1;
    }

    @Override
    public void onRecordFrameCallback(int width, int height, byte[] data) {
        totalCount++;
        if (isRunning() && mYuvVideoFrameCache != null) {
            try {
                mYuvVideoFrameCache.offer(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRecordFrameCallback(long addr) {
        totalCount++;
        // A full queue rejects the address, so it is released at once instead of being held.
        if (isRunning() && mAddrVideoFrameAddrCache != null) {
            try {
                if (!mAddrVideoFrameAddrCache.offer(addr)) {
                    freeVideoDataAddr(addr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置录制的声道数
     *
     * @param channel 声道数
     */
    public void setChannel(int channel) {
        this.mChannel = channel;
    }


    /**
     * 设置帧率
     *
     * @param fps 帧率
     */
    public void setFps(int fps) {
        this.mFps = fps;
        // Integer truncation: 30 fps gives 33 ms.
        mFrameInterval = (int) (1000f / mFps);
    }

    /**
     * * 设置录制的文件高度,通常音频文件不用管高度
     *
     * @param height 高度
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * 设置录制的文件运行状态
     *
     * @param isRunning 录制文件的状态
     */
    public void setIsRunning(boolean isRunning) {
        this.mIsRunning = isRunning;
    }


    /**
     * 录制的存放文件路径
     *
     * @param filePath 文件路径
     */
    public void setRecordFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public void setSampleBit(int sampleBit) {
        this.mSampleBit = sampleBit;
    }

    /**
     * 录制的音频采样率.通常视频录制使用
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    /**
     * 设置录制的文件宽度.通常音频文件不用管高度
     *
     * @param width 宽度
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * 开始对接数据
     *
     * @return 1 使用MediaCodec编码YUV数据，2 直接写入帧地址
     */
    public int start() {
        // Stays 2, the address path, if the encoder cannot be configured or any step throws.
        int startResult = 2;
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Opens the native recording before the encoder is configured. This happens for both
            // paths.
            startRecord(mFilePath,mFps,mSampleRate,mChannel,mSampleBit,mWidth,mHeight);
            // Only frames at least as wide as they are tall use the encoder. Portrait sizes fall
            // through to the address path, and the codec is left unconfigured.
            if (mWidth >= mHeight) {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
                // 5,000,000 bit/s variable bitrate, baseline profile, planar YUV420 input, and a
                // key frame every 1 second.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 5000000);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mMediaCodec.start();
                startResult = 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stop() shuts the executors down and drops the queues; a later start() makes them again
        if (videoEs == null) {
            videoEs = Executors.newSingleThreadExecutor(THREADFACTORY);
        }

        if (audioEs == null) {
            audioEs = Executors.newSingleThreadExecutor(THREADFACTORY);
        }
        // stop() drops both video queues together, so one null check rebuilds both.
        if (mYuvVideoFrameCache == null) {
            mYuvVideoFrameCache = new ArrayBlockingQueue<byte[]>(3);
            mAddrVideoFrameAddrCache = new ArrayBlockingQueue<Long>(3);
        }
        if (mAudioFrameCache == null) {
            mAudioFrameCache = new ArrayBlockingQueue<byte[]>(3);
        }

        // The writer must match the queue that the callbacks fill. Result 1 polls YUV arrays and
        // result 2 polls addresses.
        mVideoRecordRunnable = (startResult == 1 ? new RecordYuvVideoRunnable() : new RecordAddrVideoRunnable());
        mAudioRecordRunnable = new RecordAudioRunnable();
        // stop() sets firstFrameTime back to 0, so each recording measures lost frames from its
        // own start.
        if (firstFrameTime == 0) {
            firstFrameTime = System.currentTimeMillis();
        }
        // The flag must be set before the tasks run, otherwise their while loops would exit at
        // once.
        setIsRunning(true);
        videoEs.execute(mVideoRecordRunnable);
        audioEs.execute(mAudioRecordRunnable);
        count = 0;
        return startResult;
    }

    native int startRecord(String path,int maxDuration,int sampleRate, int channelCount, int sampleBits,int width,int height);

    /**
     * 停止对接数据
     */
    public void stop() {
        // Clearing the flag first ends the writer loops after their current pass; the locks
        // below wait for that pass, and the native file and codec are closed after them.
        setIsRunning(false);
        try {
            // The lock is taken with a timeout so stop() cannot hang on a stuck writer. The queues
            // are still cleared even if the lock wasn't obtained, and only a lock obtained is
            // unlocked.
            mVideoLock.tryLock(3, TimeUnit.SECONDS);
            if (videoEs != null) {
                videoEs.shutdown();
                videoEs = null;
            }
            mVideoRecordRunnable = null;
            clearVideoCacheFrame();
            // the next recording starts its own lost-frame count and encoder config
            firstFrameTime = 0;
            recordedFrameCount = 0;
            preYuvBuf = null;
            ppsData = null;
            hasWriteFirstIFrame = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (mVideoLock.isHeldByCurrentThread()) {
                mVideoLock.unlock();
            }
        }

        try {
            mAudioLock.tryLock(3, TimeUnit.SECONDS);
            if (audioEs != null) {
                audioEs.shutdown();
                audioEs = null;
            }
            mAudioRecordRunnable = null;
            clearAudioCacheFrame();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (mAudioLock.isHeldByCurrentThread()) {
                mAudioLock.unlock();
            }
        }
        // The native file is closed only after both writer loops have released their locks, so no
        // write is in progress.
        stopRecord();
        try {
            // In the address path the codec was never configured, so stop() may throw. The catch
            // keeps release failures from escaping stop().
            mMediaCodec.stop();
            mMediaCodec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 停止录制
     */
    public native void stopRecord();


    /**
     * 写入音频数据
     *
     * @param data 原始音频数据
     * @return 成功或失败标志
     */
    public native int writeAudioData(byte[] data);

    public native int writePreVideoData();


    /**
     * 写入视频数据
     *
     * @param width  原始视频宽度
     * @param height 原始视频高度
     * @param data   原始视频数据
     * @return 固定返回1
     */
    public int writeVideo(int width, int height, byte[] data) {
        totalCount++;
        if (isRunning() && mYuvVideoFrameCache != null) {
            try {
                mYuvVideoFrameCache.offer(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }


    public native int writeVideoData(int codecType, boolean isKeyFrame, ByteBuffer bytebuf, int length);

    public native int writeVideoDataAddr(int codecType, boolean isKeyFrame, long frmaeAddr);

    class RecordAudioRunnable implements Runnable {

        @Override
        public void run() {
            while (isRunning()) {
                mAudioLock.lock();
                try {
                    // The 5 ms poll timeout lets the loop release the lock and recheck the running
                    // flag regularly.
                    byte[] data = mAudioFrameCache.poll(5, TimeUnit.MILLISECONDS);
                    if (data != null) {

                        writeAudioData(data);
                    }
                } catch (Exception e) {
                    // Any failure, such as a queue dropped by stop() during a pass, ends this loop
                    // by clearing the shared flag. That also stops the video writer.
                    setIsRunning(false);
                } finally {
                    mAudioLock.unlock();
                }

            }
        }
    }

    class RecordAddrVideoRunnable implements Runnable {

        @Override
        public void run() {
            while (isRunning()) {
                mVideoLock.lock();
                try {
                    Long framedAddr = mAddrVideoFrameAddrCache.poll(5, TimeUnit.MILLISECONDS);
                    if (null != framedAddr) {
                        // Addresses are written as codec type 2 and always flagged as key frames,
                        // then released right after being written.
                        writeVideoDataAddr(2, true, framedAddr);
                        count++;
                        freeVideoDataAddr(framedAddr);
                        increaseRecordedFrame();
                        int lostFrameCount = calLostFrameCount();
                        // Each missing frame is filled by having native code write its previous
                        // frame again. Each fill counts as recorded, so the count catches up with
                        // elapsed time.
                        for (int i = 0; i < lostFrameCount; i++) {
                            Thread.sleep(2);
                            writePreVideoData();
                            count++;
                            increaseRecordedFrame();
                        }
                    } else {
                        // When no frame arrived within the poll, gaps are still filled so the
                        // timeline keeps advancing during stalls.
                        int lostFrameCount = calLostFrameCount();
                        for (int i = 0; i < lostFrameCount; i++) {
                            Thread.sleep(2);
                            writePreVideoData();
                            count++;
                            increaseRecordedFrame();
                        }
                    }
                } catch (Exception e) {
                    setIsRunning(false);
                } finally {
                    mVideoLock.unlock();
                }

            }
        }
    }

    /**
     * The last YUV frame sent to the encoder, reused to fill gaps. It is null until the first
     * frame arrives, and stop() resets it.
     */
    byte[] preYuvBuf;

    class RecordYuvVideoRunnable implements Runnable {

        @Override
        public void run() {
            while (isRunning()) {
                mVideoLock.lock();
                try {
                    byte[] frameBuf = mYuvVideoFrameCache.poll(5, TimeUnit.MILLISECONDS);
                    if (null != frameBuf) {
                        // Remembering the frame before encoding means later gap fills repeat the
                        // newest picture.
                        preYuvBuf = frameBuf;
                        offerData(preYuvBuf);
                    }
                    int lostFrameCount = calLostFrameCount();
                    // The repeated frame only counts once the encoder outputs it. The count may
                    // stay short for a few passes, and the next pass fills again.
                    for (int i = 0; i < lostFrameCount; i++) {
                        Thread.sleep(1);
                        offerData(preYuvBuf);
                    }
                } catch (Exception e) {
                    setIsRunning(false);
                } finally {
                    mVideoLock.unlock();
                }
            }
        }
    }

}

/*
 * Decodes one channel's H.264 or H.265 frames with the native Decoder and passes each picture to
 * an OnDecodedDataCallback; on command it records pictures and audio to MP4. Every public entry
 * point works under mLock, so frame delivery, record commands, audio writes and release run one at
 * a time. start must come first, the first frame with a supported codec builds the decoder and its
 * buffers, and a codec change rebuilds them. Recording can begin only after a picture has given
 * the decoder a size.
 */
package com.velravik.video.decode;

import android.content.Context;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.constant.DataCode;
import com.velravik.sdk.device.constant.MsgType;
import com.velravik.video.callback.DistributeCallback;
import com.velravik.video.callback.OnDecodedDataCallback;
import com.velravik.video.callback.OnRecordCmdCallback;
import com.velravik.video.callback.OnRecordInitResultCallback;
import com.velravik.video.jni.Decoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Function: 解码一个通道分发来的视频帧，交给 OnDecodedDataCallback；并按命令录像
 */
public class DecoderHelper implements DistributeCallback, OnRecordCmdCallback {

    // room for one 1920x1080 frame of 4 bytes a pixel
    private static final int MAX_FRAME_SIZE = 1920 * 1080 * 4;

    // Mp4Recorder.start() result: frames go in as YUV420 through Decoder.writeVideoData
    private static final int RECORD_MODE_YUV = 1;

    private final Object mLock = new Object();

    private Context mContext;
    private int mChannel;
    private int mOutType = Decoder.COLOR_FORMAT_YUV420;
    private int mAudioSampleRate;
    private int mAudioChannel;
    private int mAudioSampleBit;

    private OnDecodedDataCallback mOnDecodedDataCallback;

    private Decoder mDecoder;
    private int mDataCode = -1;
    /**
     * Grows to the largest frame seen and is reused between frames.
     */
    private ByteBuffer mInBuffer;
    private ByteBuffer mOutBuffer;

    private boolean mIsRunning = false;
    /**
     * 0 when not recording, otherwise the value startRecordv returned; any nonzero value lets
     * audio in, but only RECORD_MODE_YUV writes video.
     */
    private int mRecordMode = 0;

    public DecoderHelper(Context context, int channel) {
        mContext = context;
        mChannel = channel;
    }

    public void setOnDecodedDataCallback(OnDecodedDataCallback callback) {
        mOnDecodedDataCallback = callback;
    }

    /**
     * 输出图像格式，Decoder.COLOR_FORMAT_YUV420 或 Decoder.COLOR_FORMAT_BGR32
     */
    public void setOutType(int outType) {
        mOutType = outType;
    }

    /**
     * 录像的音频参数
     */
    public void setAudioParam(int sampleRate, int channel, int sampleBit) {
        mAudioSampleRate = sampleRate;
        mAudioChannel = channel;
        mAudioSampleBit = sampleBit;
    }

    public void start() {
        synchronized (mLock) {
            mIsRunning = true;
        }
    }

    @Override
    public void onDistributeAvData(String deviceId, AvData avData) {
        synchronized (mLock) {
            // A frame with an unsupported codec is dropped and leaves the current decoder intact,
            // because initDecoder returns false before it releases anything.
            if (!mIsRunning || avData == null || !initDecoder(avData.getData_code())) {
                return;
            }
            int size = avData.getSize();
            // The input buffer only grows: a 40000-byte frame after 30000-byte ones frees the old
            // buffer and allocates 40000 bytes, and later smaller frames reuse it.
            if (mInBuffer == null || mInBuffer.capacity() < size) {
                if (mInBuffer != null) {
                    mDecoder.freeDecodeBuffer(mInBuffer);
                }
                mInBuffer = mDecoder.allocDecodeBuffer(size);
            }
            mInBuffer.clear();
            mInBuffer.put(avData.getData(), 0, size);
            long outSize = mDecoder.decodeFrameToDirectBuffer(mInBuffer, size, mOutBuffer, mOutBuffer.capacity());
            // A result of 0 or less means no picture came out, so nothing is recorded or
            // delivered.
            if (outSize <= 0) {
                return;
            }
            int width = mDecoder.getWidth();
            int height = mDecoder.getHeight();
            if (mRecordMode == RECORD_MODE_YUV) {
                mDecoder.writeVideoData(toYuv420(mOutBuffer, (int) outSize, width, height));
            }
            // mOutBuffer itself is passed and is overwritten by the next frame, so the callback
            // must copy whatever it keeps.
            if (mOnDecodedDataCallback != null) {
                mOnDecodedDataCallback.onDecodedData(mOutType, avData.getTime_stamp(), width, height,
                        mOutBuffer, (int) outSize, mChannel);
            }
        }
    }

    /**
     * A decoder is made for the first frame and made again when the stream's codec changes.
     */
    private boolean initDecoder(int dataCode) {
        if (mDecoder != null && dataCode == mDataCode) {
            return true;
        }
        int type;
        if (dataCode == DataCode.H264) {
            type = Decoder.DECODE_TYPE_H264;
        } else if (dataCode == DataCode.H265) {
            type = Decoder.DECODE_TYPE_H265;
        } else {
            // Any other code, including an unconverted H265_HISILICON, is refused.
            return false;
        }
        // Releasing the old decoder also stops a running recording and frees both buffers, so a
        // codec change ends the recording.
        releaseDecoder();
        mDecoder = new Decoder(mContext, type);
        mDecoder.setFormat(mOutType);
        mOutBuffer = mDecoder.allocDecodeBuffer(MAX_FRAME_SIZE);
        mDataCode = dataCode;
        return true;
    }

    private void releaseDecoder() {
        if (mDecoder == null) {
            return;
        }
        if (mRecordMode != 0) {
            mDecoder.stopRecordv();
            mRecordMode = 0;
        }
        if (mInBuffer != null) {
            mDecoder.freeDecodeBuffer(mInBuffer);
            mInBuffer = null;
        }
        if (mOutBuffer != null) {
            mDecoder.freeDecodeBuffer(mOutBuffer);
            mOutBuffer = null;
        }
        mDecoder.destroy();
        mDecoder = null;
    }

    /**
     * The recorder's encoder takes YUV420 planar; a BGR32 frame (bytes R, G, B, A) is converted.
     */
    private byte[] toYuv420(ByteBuffer frame, int size, int width, int height) {
        // For 1280x720, ySize is 921600 and yuv is 1382400 bytes: the Y plane, then U and V planes
        // of 230400 bytes each.
        int ySize = width * height;
        byte[] yuv = new byte[ySize * 3 / 2];
        if (mOutType == Decoder.COLOR_FORMAT_YUV420) {
            frame.position(0);
            // YUV420 output is copied as is, cut to the planar size; the position is reset so the
            // callback still reads the frame from 0.
            frame.get(yuv, 0, Math.min(size, yuv.length));
            frame.position(0);
            return yuv;
        }
        int vStart = ySize + ySize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = frame.get(i) & 0xff;
                int g = frame.get(i + 1) & 0xff;
                int b = frame.get(i + 2) & 0xff;
                // Integer BT.601 luma: +128 rounds the >>8 and +16 offsets black, so white (255,
                // 255, 255) gives 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block rather than an average; a
                // grey pixel gives 128 for both U and V.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    yuv[ySize + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vStart + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * Recording needs the picture size, so it starts only once a frame has been decoded. The file
     * is folder/yyyyMMddHHmmss.mp4.
     */
    @Override
    public void onStartRecord(String folder, int fps, OnRecordInitResultCallback callback) {
        String path = null;
        synchronized (mLock) {
            // Refused while stopped, before any picture has set a width, or while already
            // recording; the callback then gets false and a null path.
            if (mIsRunning && mDecoder != null && mRecordMode == 0 && mDecoder.getWidth() > 0) {
                int width = mDecoder.getWidth();
                int height = mDecoder.getHeight();
                path = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".mp4")
                        .getPath();
                mDecoder.setWidth(width);
                mDecoder.setHeight(height);
                mRecordMode = mDecoder.startRecordv(path, fps, mAudioSampleRate, mAudioChannel, mAudioSampleBit,
                        width, height);
            }
        }
        if (callback != null) {
            callback.onRecordInitResult(path != null, path);
        }
    }

    @Override
    public void onStopRecord() {
        synchronized (mLock) {
            if (mDecoder != null && mRecordMode != 0) {
                mDecoder.stopRecordv();
                mRecordMode = 0;
            }
        }
    }

    @Override
    public void onAudioDataReceive(String deviceId, MsgType msgType, AvData data) {
        synchronized (mLock) {
            if (mDecoder != null && mRecordMode != 0 && data != null) {
                // Copies only the size valid bytes, since the frame's array may be longer.
                mDecoder.writeAudioDatav(Arrays.copyOf(data.getData(), data.getSize()));
            }
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            // Cleared first so frames after release are ignored until start; the next frame then
            // builds a new decoder.
            mIsRunning = false;
            releaseDecoder();
        }
    }
}

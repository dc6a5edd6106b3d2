// Stand-in for the native decoder library (velravik Decoder): H.264 decoding through JCodec; the licence check always refuses.
package com.view.ppcs.shadows;

import android.content.Context;

import com.velravik.video.jni.Decoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * H.264 is decoded with JCodec ({@link JCodecH264}) into the format nativeSetFormat sets (YUV 4:2:0
 * (I420) unless told). consumeNalUnitsFromDirectBuffer decodes the buffer's first buffLen bytes
 * (one Annex B access unit); the picture is then ready, getWidth / getHeight / getOutputByteSize
 * describe it, and decodeFrameToDirectBuffer(out, 0, null, 0) copies it into the buffer it is
 * given first (H264Decode's path). Given input bytes and an output buffer,
 * decodeFrameToDirectBuffer decodes that frame and writes it there in one call (the video SDK's
 * DecoderHelper path). Buffers are plain direct buffers. The other decode calls fail or return 0
 * for now.
 */
@Implements(value = Decoder.class, isInAndroidSdk = false)
public class ShadowDecoder {
    private final JCodecH264 h264 = new JCodecH264();

    /**
     * Replaces the System.loadLibrary block; the static field that block's class initializer also
     * set gets the same value here.
     */
    @Implementation
    public static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(Decoder.class, "buffer", new byte[8]);
    }

    /** The licence check: no key is shipped, so it always refuses. */
    @Implementation
    public static boolean nativeCheckAuth(Context context, String appKey) {
        return false;
    }

    @Implementation
    public void nativeInit(Context context, String appKey, int decodeType) {
    }

    @Implementation
    public ByteBuffer allocDecodeBuffer(int bufLen) {
        return ByteBuffer.allocateDirect(Math.max(0, bufLen));
    }

    @Implementation
    public void changeResolution() {
    }

    @Implementation
    public void consumeNalUnitsFromDirectBuffer(ByteBuffer directbuf, int buffLen, long timestamp, boolean keyFrame) {
        ByteBuffer data = firstBytes(directbuf, buffLen);
        if (data != null) {
            h264.decode(data, timestamp);
        }
    }

    /** The buffer's first len bytes, or null when it has none or fewer. */
    private static ByteBuffer firstBytes(ByteBuffer buffer, int len) {
        if (buffer == null || len <= 0 || len > buffer.capacity()) {
            return null;
        }
        ByteBuffer data = buffer.duplicate();
        data.clear();
        data.limit(len);
        return data;
    }

    @Implementation
    public long copyFrameDataToRGB(ByteBuffer handlerBuffer) {
        return -1;
    }

    @Implementation
    public long decodeFrameToDirectBuffer(ByteBuffer inDirectBuf, int inLen, ByteBuffer outDirectBuf, int outLen) {
        if (inLen > 0 && outDirectBuf != null) {
            ByteBuffer data = firstBytes(inDirectBuf, inLen);
            return data != null ? h264.decodeFrame(data, outDirectBuf, outLen) : -1;
        }
        return h264.takeFrame(inDirectBuf);
    }

    @Implementation
    public void nativeDestroy() {
    }

    @Implementation
    public int freeDecodeBuffer(ByteBuffer buf) {
        return 0;
    }

    @Implementation
    public int getHeight() {
        return h264.getHeight();
    }

    @Implementation
    public int getOutputByteSize() {
        return h264.getOutputByteSize();
    }

    @Implementation
    public int getWidth() {
        return h264.getWidth();
    }

    @Implementation
    public boolean isFrameReady() {
        return h264.isFrameReady();
    }

    @Implementation
    public void registerOnRecordFrameCallback(Decoder.OnRecordFrameCallback callback) {
    }

    @Implementation
    public void unregisterOnRecordFrameCallback(Decoder.OnRecordFrameCallback callback) {
    }

    @Implementation
    public void nativeSetFormat(int format) {
        h264.setFormat(format);
    }

    @Implementation
    public int startRecord(String path, int maxDuration, int sampleRate, int channelCount, int sampleBits) {
        return -1;
    }

    @Implementation
    public void stopRecord() {
    }

    @Implementation
    public int writeAudioData(byte[] data) {
        return -1;
    }
}

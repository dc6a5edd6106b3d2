// Stand-in for the native decoder library (velravik Decoder): decodeFrameToDirectBuffer decodes H.264 with JCodec; the licence check always refuses.
package com.view.ppcs.shadows;

import android.content.Context;

import com.velravik.video.jni.Decoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * decodeFrameToDirectBuffer(in, inLen, out, outLen) decodes one frame with JCodecFrameDecoder;
 * the other decode calls fail or return 0 for now: no frame is ever ready. Buffers are plain
 * direct buffers, so callers that fill them before decoding do not break.
 */
@Implements(value = Decoder.class, isInAndroidSdk = false)
public class ShadowDecoder {

    private final JCodecFrameDecoder frameDecoder = new JCodecFrameDecoder();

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
    }

    @Implementation
    public long copyFrameDataToRGB(ByteBuffer handlerBuffer) {
        return -1;
    }

    @Implementation
    public long decodeFrameToDirectBuffer(ByteBuffer inDirectBuf, int inLen, ByteBuffer outDirectBuf, int outLen) {
        return frameDecoder.decode(inDirectBuf, inLen, outDirectBuf, outLen);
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
        return frameDecoder.getHeight();
    }

    @Implementation
    public int getOutputByteSize() {
        return -1;
    }

    @Implementation
    public int getWidth() {
        return frameDecoder.getWidth();
    }

    @Implementation
    public boolean isFrameReady() {
        return false;
    }

    @Implementation
    public void registerOnRecordFrameCallback(Decoder.OnRecordFrameCallback callback) {
    }

    @Implementation
    public void unregisterOnRecordFrameCallback(Decoder.OnRecordFrameCallback callback) {
    }

    @Implementation
    public void nativeSetFormat(int format) {
        frameDecoder.setFormat(format);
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

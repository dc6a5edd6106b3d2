// Stand-in for the native mp4recorder library (Mp4Recorder's natives): H.264 from the encoder and PCM audio muxed to MP4 by Mp4Mux; frame addresses not yet.
package com.view.ppcs.shadows;

import com.velravik.video.mp4.Mp4Recorder;

import org.jcodec.common.model.Packet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = Mp4Recorder.class, isInAndroidSdk = false)
public class ShadowMp4Recorder {

    @RealObject
    private Mp4Recorder realRecorder;
    private volatile Mp4Mux mux;

    /**
     * Replaces the System.loadLibrary block; the thread factory that class initializer also made
     * is made here the same way.
     */
    @Implementation
    public static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(Mp4Recorder.class, "THREADFACTORY", new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "Mp4Recorder#" + count.getAndIncrement());
            }
        });
    }

    /** The phone has an H.264 encoder: each recorder's MediaCodec gets a JCodecAvcEncoder. */
    @Implementation
    public void __constructor__() {
        JCodecAvcEncoder.install();
        Shadow.invokeConstructor(Mp4Recorder.class, realRecorder);
    }

    @Implementation
    public int freeVideoDataAddr(long addr) {
        return 0;
    }

    @Implementation
    public int startRecord(String path, int maxDuration, int sampleRate, int channelCount, int sampleBits,
                           int width, int height) {
        try {
            // maxDuration carries the frame rate: one frame per 1/fps s
            mux = new Mp4Mux(path, maxDuration > 0 ? maxDuration : 15, sampleRate, channelCount, sampleBits,
                    width, height);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public void stopRecord() {
        if (mux != null) {
            try {
                mux.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Implementation
    public int writeAudioData(byte[] data) {
        try {
            return mux != null ? mux.writeAudio(data) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public int writePreVideoData() {
        return -1;
    }

    @Implementation
    public int writeVideoData(int codecType, boolean isKeyFrame, ByteBuffer bytebuf, int length) {
        try {
            return mux != null ? mux.writeVideo(bytebuf, length, 1, Packet.FrameType.UNKNOWN) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public int writeVideoDataAddr(int codecType, boolean isKeyFrame, long frameAddr) {
        return -1;
    }
}

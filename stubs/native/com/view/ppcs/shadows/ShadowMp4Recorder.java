// Stand-in for the native mp4recorder library (Mp4Recorder's natives): no MP4 writing yet, every call fails.
package com.view.ppcs.shadows;

import com.velravik.video.mp4.Mp4Recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = Mp4Recorder.class, isInAndroidSdk = false)
public class ShadowMp4Recorder {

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

    @Implementation
    public int freeVideoDataAddr(long addr) {
        return 0;
    }

    @Implementation
    public int startRecord(String path, int maxDuration, int sampleRate, int channelCount, int sampleBits,
                           int width, int height) {
        return -1;
    }

    @Implementation
    public void stopRecord() {
    }

    @Implementation
    public int writeAudioData(byte[] data) {
        return -1;
    }

    @Implementation
    public int writePreVideoData() {
        return -1;
    }

    @Implementation
    public int writeVideoData(int codecType, boolean isKeyFrame, ByteBuffer bytebuf, int length) {
        return -1;
    }

    @Implementation
    public int writeVideoDataAddr(int codecType, boolean isKeyFrame, long frameAddr) {
        return -1;
    }
}

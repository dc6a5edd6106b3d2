// Stand-in for the native rh library (Mp4v2Helper): MP4 recording of H.264 frames through JCodec's MP4 muxer (Mp4Mux).
package com.view.ppcs.shadows;

import com.brivavio.jni.Mp4v2Helper;

import org.jcodec.common.model.Packet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One file at a time, as the native library kept it. initMp4Encoder opens the file with one H.264
 * video track; mp4VEncode adds an Annex B frame as a sample, its third argument being the frame
 * type (1 = I-frame, a sync sample) and its fourth the frame's duration in ms, as Device passes
 * them; closeMp4Encoder writes the index and closes the file. Audio is left out: JCodec's MP4
 * muxer has no G.711 A-law sample entry, so mp4AEncode accepts and drops its data (its only
 * caller, Device.writeAudio, is never called).
 */
@Implements(value = Mp4v2Helper.class, isInAndroidSdk = false)
public class ShadowMp4v2Helper {
    private static final int TIMESCALE = 1000;

    private static Mp4Mux mux;

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static synchronized void closeMp4Encoder() {
        if (mux == null) {
            return;
        }
        try {
            mux.close();
        } catch (IOException | RuntimeException e) {
            // nothing was written, or the disk failed: the file stays unfinished
        } finally {
            mux = null;
        }
    }

    @Implementation
    public static synchronized int initMp4Encoder(String path, int width, int height) {
        closeMp4Encoder();
        if (path == null || width <= 0 || height <= 0) {
            return -1;
        }
        try {
            mux = new Mp4Mux(path, TIMESCALE, 0, 0, 0, width, height);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public static synchronized int mp4VEncode(byte[] data, int length, int rotate, int channel) {
        if (mux == null || data == null) {
            return -1;
        }
        try {
            return mux.writeVideo(ByteBuffer.wrap(data), length, Math.max(1, channel),
                    rotate == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER);
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public static int mp4AEncode(byte[] adata, int offset, int length) {
        return 0;
    }
}

// Stand-in for the native rh library (Mp4v2Helper): MP4 recording of H.264 frames through JCodec's MP4 muxer.
package com.view.ppcs.shadows;

import com.brivavio.jni.Mp4v2Helper;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One file at a time, as the native library kept it. initMp4Encoder opens the file with one H.264
 * video track; mp4VEncode adds an Annex B frame as a sample (the muxer moves SPS / PPS into the
 * track's avcC), its third argument being the frame type (1 = I-frame, a sync sample) and its
 * fourth the frame's duration in ms, as Device passes them; closeMp4Encoder writes the index and
 * closes the file. Audio is left out: JCodec's MP4 muxer has no G.711 A-law sample entry, so
 * mp4AEncode accepts and drops its data (its only caller, Device.writeAudio, is never called).
 */
@Implements(value = Mp4v2Helper.class, isInAndroidSdk = false)
public class ShadowMp4v2Helper {
    private static final int TIMESCALE = 1000;

    private static SeekableByteChannel file;
    private static MP4Muxer muxer;
    private static MuxerTrack video;
    private static long pts;
    private static int frameNo;

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static synchronized void closeMp4Encoder() {
        if (muxer == null) {
            return;
        }
        try {
            muxer.finish();
        } catch (IOException | RuntimeException e) {
            // nothing was written, or the disk failed: the file stays unfinished
        } finally {
            NIOUtils.closeQuietly(file);
            file = null;
            muxer = null;
            video = null;
        }
    }

    @Implementation
    public static synchronized int initMp4Encoder(String path, int width, int height) {
        closeMp4Encoder();
        if (path == null || width <= 0 || height <= 0) {
            return -1;
        }
        try {
            file = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(file);
            video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            pts = 0;
            frameNo = 0;
            return 0;
        } catch (IOException e) {
            NIOUtils.closeQuietly(file);
            file = null;
            muxer = null;
            return -1;
        }
    }

    @Implementation
    public static synchronized int mp4VEncode(byte[] data, int length, int rotate, int channel) {
        if (video == null || data == null || length <= 0 || length > data.length) {
            return -1;
        }
        int duration = Math.max(1, channel);
        byte[] frame = new byte[length];
        System.arraycopy(data, 0, frame, 0, length);
        try {
            video.addFrame(Packet.createPacket(ByteBuffer.wrap(frame), pts, TIMESCALE, duration, frameNo,
                    rotate == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        } catch (IOException e) {
            return -1;
        }
        pts += duration;
        frameNo++;
        return 0;
    }

    @Implementation
    public static int mp4AEncode(byte[] adata, int offset, int length) {
        return 0;
    }
}

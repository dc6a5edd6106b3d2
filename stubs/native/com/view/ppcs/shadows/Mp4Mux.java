// Stand-in for the mp4recorder library's muxing: H.264 (Annex B) and PCM written to an MP4 with JCodec's muxer.
package com.view.ppcs.shadows;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One recording. Video chunks without a slice (SPS/PPS alone) are kept and put in front of the
 * next chunk; each chunk with a slice is one frame at 1/fps s. Audio is signed little-endian PCM;
 * there is no audio track when the audio parameters are not all positive. Calls after close() do
 * nothing.
 */
class Mp4Mux {
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack video;
    private final PCMMP4MuxerTrack audio;
    private final int fps;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long frameNo;
    private boolean closed;

    Mp4Mux(String path, int fps, int sampleRate, int channels, int sampleBits, int width, int height)
            throws IOException {
        this.fps = fps > 0 ? fps : 15;
        channel = NIOUtils.writableChannel(new File(path));
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        video = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
        audio = sampleRate > 0 && channels > 0 && sampleBits > 0
                ? muxer.addPCMAudioTrack(new AudioFormat(sampleRate, sampleBits, channels, true, false)) : null;
    }

    synchronized int writeVideo(ByteBuffer buffer, int length) throws IOException {
        if (closed || buffer == null || length <= 0) {
            return -1;
        }
        byte[] bytes = new byte[length];
        ByteBuffer src = buffer.duplicate();
        src.position(0);
        src.get(bytes);
        pending.write(bytes, 0, length);
        if (!hasSlice(ByteBuffer.wrap(bytes))) {
            return 0;
        }
        ByteBuffer frame = ByteBuffer.wrap(pending.toByteArray());
        pending.reset();
        video.addFrame(Packet.createPacket(frame, frameNo, fps, 1, frameNo, Packet.FrameType.UNKNOWN, null));
        frameNo++;
        return 0;
    }

    synchronized int writeAudio(byte[] data) throws IOException {
        if (closed || audio == null || data == null) {
            return -1;
        }
        audio.addSamples(ByteBuffer.wrap(data));
        return 0;
    }

    synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            muxer.finish();
        } finally {
            channel.close();
        }
    }

    private static boolean hasSlice(ByteBuffer data) {
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(data)) != null) {
            NALUnitType type = NALUnit.read(nal).type;
            if (type == NALUnitType.IDR_SLICE || type == NALUnitType.NON_IDR_SLICE) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for the MP4 muxing of the mp4recorder and rh libraries: H.264 (Annex B) and PCM written to an MP4 with JCodec's muxer.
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
 * next chunk; each chunk with a slice is one frame lasting the duration it is given, in
 * 1/timescale s (the muxer moves SPS / PPS into the track's avcC). Audio is signed little-endian
 * PCM; its track is made at the first audio written (an empty one makes a file that cannot be
 * read), and there is none when the audio parameters are not all positive. Calls after
 * close() do nothing.
 */
class Mp4Mux {
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack video;
    private final AudioFormat audioFormat;
    private PCMMP4MuxerTrack audio;
    private final int timescale;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long pts;
    private long frameNo;
    private boolean closed;

    Mp4Mux(String path, int timescale, int sampleRate, int channels, int sampleBits, int width, int height)
            throws IOException {
        this.timescale = timescale;
        channel = NIOUtils.writableChannel(new File(path));
        try {
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
            audioFormat = sampleRate > 0 && channels > 0 && sampleBits > 0
                    ? new AudioFormat(sampleRate, sampleBits, channels, true, false) : null;
        } catch (IOException | RuntimeException e) {
            NIOUtils.closeQuietly(channel);
            throw e;
        }
    }

    /** Adds buffer's first length bytes; type tells a key (sync) frame where the caller knows it. */
    synchronized int writeVideo(ByteBuffer buffer, int length, int duration, Packet.FrameType type)
            throws IOException {
        if (closed || buffer == null || length <= 0 || length > buffer.capacity()) {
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
        video.addFrame(Packet.createPacket(frame, pts, timescale, duration, frameNo, type, null));
        pts += duration;
        frameNo++;
        return 0;
    }

    synchronized int writeAudio(byte[] data) throws IOException {
        if (closed || audioFormat == null || data == null) {
            return -1;
        }
        if (audio == null) {
            audio = muxer.addPCMAudioTrack(audioFormat);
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

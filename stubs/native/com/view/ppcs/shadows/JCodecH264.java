// Stand-in for the decoder library's H.264 decoding: Annex B access units decoded with JCodec into the Decoder's colour format.
package com.view.ppcs.shadows;

import com.velravik.video.jni.Decoder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * One per Decoder. Holds the last decoded picture, in the colour format, until it is taken:
 * YUV420 planar (I420, the default) or BGR32 (bytes R, G, B, A: ffmpeg's BGR32 on a little-endian
 * CPU, what an ARGB_8888 bitmap copies in). Frames before the first SPS, and frames JCodec cannot
 * decode, give no picture. A new picture size (a new SPS) starts a new decoder.
 */
class JCodecH264 {
    private H264Decoder decoder;
    private byte[][] planes;
    private int mbWidth;
    private int mbHeight;
    private int format = Decoder.COLOR_FORMAT_YUV420;
    private byte[] frame;
    private int width = -1;
    private int height = -1;
    private boolean ready;
    private long timestamp;

    synchronized void setFormat(int format) {
        this.format = format;
    }

    /**
     * Decodes one access unit.
     *
     * @return whether a picture came out
     */
    synchronized boolean decode(ByteBuffer data, long timestamp) {
        Picture picture;
        try {
            List<ByteBuffer> sps = H264Utils.getRawSPS(data.duplicate());
            if (!sps.isEmpty()) {
                // the decoder writes whole macroblocks: planes of the size in macroblocks
                SeqParameterSet params = H264Utils.readSPS(sps.get(0));
                int w = (params.picWidthInMbsMinus1 + 1) << 4;
                int h = SeqParameterSet.getPicHeightInMbs(params) << 4;
                if (decoder == null || w != mbWidth || h != mbHeight) {
                    decoder = new H264Decoder();
                    planes = Picture.create(w, h, ColorSpace.YUV420J).getData();
                    mbWidth = w;
                    mbHeight = h;
                }
            }
            if (decoder == null) {
                return false;
            }
            picture = decoder.decodeFrame(data.duplicate(), planes);
        } catch (RuntimeException e) {
            // a damaged frame, or a P-frame whose reference is missing
            return false;
        }
        if (picture == null) {
            return false;
        }
        width = picture.getCroppedWidth();
        height = picture.getCroppedHeight();
        int size = getOutputByteSize();
        if (size < 0) {
            return false;
        }
        if (frame == null || frame.length != size) {
            frame = new byte[size];
        }
        if (format == Decoder.COLOR_FORMAT_BGR32) {
            toRgba(picture);
        } else {
            toI420(picture);
        }
        this.timestamp = timestamp;
        ready = true;
        return true;
    }

    /** JCodec keeps samples as value - 128 and may crop; I420 is unsigned and exactly w x h. */
    private void toI420(Picture picture) {
        Rect crop = picture.getCrop();
        int x0 = crop == null ? 0 : crop.getX();
        int y0 = crop == null ? 0 : crop.getY();
        int at = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int planeWidth = picture.getPlaneWidth(plane);
            int w = (width + shift) >> shift;
            int h = (height + shift) >> shift;
            byte[] data = picture.getPlaneData(plane);
            for (int row = 0; row < h; row++) {
                int from = ((y0 >> shift) + row) * planeWidth + (x0 >> shift);
                for (int col = 0; col < w; col++) {
                    frame[at++] = (byte) (data[from + col] + 128);
                }
            }
        }
    }

    /** BT.601 limited range, as the camera's encoder writes it. */
    private void toRgba(Picture picture) {
        Rect crop = picture.getCrop();
        int x0 = crop == null ? 0 : crop.getX();
        int y0 = crop == null ? 0 : crop.getY();
        byte[] ys = picture.getPlaneData(0);
        byte[] us = picture.getPlaneData(1);
        byte[] vs = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0);
        int cStride = picture.getPlaneWidth(1);
        int at = 0;
        for (int y = y0; y < y0 + height; y++) {
            for (int x = x0; x < x0 + width; x++) {
                int c = 298 * (ys[y * stride + x] + 128 - 16);
                int d = us[(y >> 1) * cStride + (x >> 1)];
                int e = vs[(y >> 1) * cStride + (x >> 1)];
                frame[at++] = clamp((c + 409 * e + 128) >> 8);
                frame[at++] = clamp((c - 100 * d - 208 * e + 128) >> 8);
                frame[at++] = clamp((c + 516 * d + 128) >> 8);
                frame[at++] = (byte) 0xff;
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    synchronized boolean isFrameReady() {
        return ready;
    }

    synchronized int getWidth() {
        return width;
    }

    synchronized int getHeight() {
        return height;
    }

    /** Bytes of one picture in the colour format; -1 before the first, or for another format. */
    synchronized int getOutputByteSize() {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        if (format == Decoder.COLOR_FORMAT_BGR32) {
            return width * height * 4;
        }
        if (format == Decoder.COLOR_FORMAT_YUV420) {
            return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        }
        return -1;
    }

    /**
     * Copies the ready picture into out from index 0 (as far as out goes; out's position and limit
     * stay) and marks it taken.
     *
     * @return its timestamp, or -1 when no picture is ready
     */
    synchronized long takeFrame(ByteBuffer out) {
        if (!ready || out == null) {
            return -1;
        }
        ByteBuffer target = out.duplicate();
        target.clear();
        target.put(frame, 0, Math.min(frame.length, target.remaining()));
        ready = false;
        return timestamp;
    }

    /**
     * The one-call decode: decodes data and writes the whole picture into out (from 0, then
     * flipped) when out and outLen hold it.
     *
     * @return the picture's size in bytes, or -1
     */
    synchronized long decodeFrame(ByteBuffer data, ByteBuffer out, int outLen) {
        if (!decode(data, 0)) {
            return -1;
        }
        ready = false;
        if (frame.length > outLen || frame.length > out.capacity()) {
            return -1;
        }
        out.clear();
        out.put(frame);
        out.flip();
        return frame.length;
    }
}

// Stand-in for the decoder library's one-call decode (decodeFrameToDirectBuffer): H.264 decoded with JCodec into the Decoder's colour format.
package com.view.ppcs.shadows;

import com.velravik.video.jni.Decoder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * One per Decoder. A frame's NAL units (Annex B) go in; the picture comes out as YUV420 planar
 * (I420) or BGR32 (bytes R, G, B, A: ffmpeg's BGR32 on a little-endian CPU, what an ARGB_8888
 * bitmap copies in). Frames before the first SPS give no picture.
 */
class JCodecFrameDecoder {
    private final H264Decoder decoder = new H264Decoder();
    private byte[][] planes;
    private int format = Decoder.COLOR_FORMAT_YUV420;
    private int width = -1;
    private int height = -1;

    void setFormat(int format) {
        this.format = format;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /** Returns the picture's size in bytes written to out (from 0, then flipped), or -1. */
    long decode(ByteBuffer in, int inLen, ByteBuffer out, int outLen) {
        if (in == null || inLen <= 0 || out == null) {
            return -1;
        }
        ByteBuffer data = in.duplicate();
        data.position(0).limit(inLen);
        List<ByteBuffer> sps = H264Utils.getRawSPS(data.duplicate());
        if (!sps.isEmpty()) {
            // the decoder writes whole macroblocks: planes of the size rounded up to 16
            Size size = H264Utils.getPicSize(H264Utils.readSPS(sps.get(0)));
            int mbWidth = (size.getWidth() + 15) & ~15;
            int mbHeight = (size.getHeight() + 15) & ~15;
            if (planes == null || planes[0].length < mbWidth * mbHeight) {
                planes = Picture.create(mbWidth, mbHeight, ColorSpace.YUV420J).getData();
            }
        }
        if (planes == null) {
            return -1;
        }
        Picture picture;
        try {
            picture = decoder.decodeFrame(data, planes);
        } catch (RuntimeException e) {
            return -1;
        }
        if (picture == null) {
            return -1;
        }
        width = picture.getCroppedWidth();
        height = picture.getCroppedHeight();
        int bytes = format == Decoder.COLOR_FORMAT_BGR32 ? width * height * 4 : width * height * 3 / 2;
        if ((format != Decoder.COLOR_FORMAT_BGR32 && format != Decoder.COLOR_FORMAT_YUV420)
                || bytes > outLen || bytes > out.capacity()) {
            return -1;
        }
        out.clear();
        if (format == Decoder.COLOR_FORMAT_BGR32) {
            writeRgba(picture, out);
        } else {
            for (int plane = 0; plane < 3; plane++) {
                int shift = plane == 0 ? 0 : 1;
                writePlane(picture, plane, width >> shift, height >> shift, out);
            }
        }
        out.flip();
        return bytes;
    }

    /** JCodec keeps samples as value - 128. */
    private static void writePlane(Picture picture, int plane, int w, int h, ByteBuffer out) {
        byte[] src = picture.getPlaneData(plane);
        int stride = picture.getPlaneWidth(plane);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.put((byte) (src[y * stride + x] + 128));
            }
        }
    }

    /** BT.601 limited range, as the camera's encoder writes it. */
    private void writeRgba(Picture picture, ByteBuffer out) {
        byte[] ys = picture.getPlaneData(0);
        byte[] us = picture.getPlaneData(1);
        byte[] vs = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0);
        int cStride = picture.getPlaneWidth(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = 298 * (ys[y * stride + x] + 128 - 16);
                int d = us[(y >> 1) * cStride + (x >> 1)];
                int e = vs[(y >> 1) * cStride + (x >> 1)];
                out.put(clamp((c + 409 * e + 128) >> 8));
                out.put(clamp((c - 100 * d - 208 * e + 128) >> 8));
                out.put(clamp((c + 516 * d + 128) >> 8));
                out.put((byte) 0xff);
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}

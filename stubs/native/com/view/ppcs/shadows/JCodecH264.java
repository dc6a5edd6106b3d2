// Helper for the decoder shadow: H.264 (Annex B) decoding with JCodec into planar YUV 4:2:0 (I420).
package com.view.ppcs.shadows;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;

/**
 * Holds the last decoded picture until it is taken. Frames before the first SPS, and frames
 * JCodec cannot decode, give no picture. A new picture size (a new SPS) starts a new decoder.
 */
public class JCodecH264 {
    private H264Decoder decoder;
    private byte[][] buffer;
    private int bufferWidth;
    private int bufferHeight;
    private byte[] i420;
    private int width = -1;
    private int height = -1;
    private boolean ready;
    private long timestamp;

    /**
     * Decodes one access unit.
     *
     * @return whether a picture came out
     */
    public synchronized boolean decode(ByteBuffer data, long timestamp) {
        try {
            for (ByteBuffer nal : H264Utils.splitFrame(data.duplicate())) {
                ByteBuffer body = nal.duplicate();
                if (NALUnit.read(body).type == NALUnitType.SPS) {
                    SeqParameterSet sps = H264Utils.readSPS(body);
                    int w = (sps.picWidthInMbsMinus1 + 1) << 4;
                    int h = SeqParameterSet.getPicHeightInMbs(sps) << 4;
                    if (decoder == null || w != bufferWidth || h != bufferHeight) {
                        decoder = new H264Decoder();
                        buffer = Picture.create(w, h, ColorSpace.YUV420J).getData();
                        bufferWidth = w;
                        bufferHeight = h;
                    }
                }
            }
            if (decoder == null) {
                return false;
            }
            Picture picture = decoder.decodeFrame(data.duplicate(), buffer);
            if (picture == null) {
                return false;
            }
            toI420(picture);
            this.timestamp = timestamp;
            ready = true;
            return true;
        } catch (RuntimeException e) {
            // a damaged frame, or a P-frame whose reference is missing
            return false;
        }
    }

    /** JCodec keeps samples as value - 128 and may crop; I420 is unsigned and exactly w x h. */
    private void toI420(Picture picture) {
        Rect crop = picture.getCrop();
        int x0 = crop == null ? 0 : crop.getX();
        int y0 = crop == null ? 0 : crop.getY();
        width = crop == null ? picture.getWidth() : crop.getWidth();
        height = crop == null ? picture.getHeight() : crop.getHeight();
        int size = getOutputByteSize();
        if (i420 == null || i420.length != size) {
            i420 = new byte[size];
        }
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
                    i420[at++] = (byte) (data[from + col] + 128);
                }
            }
        }
    }

    public synchronized boolean isFrameReady() {
        return ready;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    /** Bytes of one I420 picture; -1 before the first. */
    public synchronized int getOutputByteSize() {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Copies the ready picture into out from index 0 (as far as out goes) and marks it taken.
     *
     * @return its timestamp, or -1 when no picture is ready
     */
    public synchronized long takeFrame(ByteBuffer out) {
        if (!ready || out == null) {
            return -1;
        }
        ByteBuffer target = out.duplicate();
        target.clear();
        target.put(i420, 0, Math.min(i420.length, target.remaining()));
        ready = false;
        return timestamp;
    }
}

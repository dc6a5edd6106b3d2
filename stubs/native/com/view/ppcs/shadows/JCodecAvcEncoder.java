// Stand-in for the phone's H.264 MediaCodec encoder: a ShadowMediaCodec codec that encodes YUV420 planar input with JCodec.
package com.view.ppcs.shadows;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Robolectric's MediaCodec copies input to output unless a codec is added for the type; this one
 * turns each queued I420 frame into one Annex B output (a key frame carries its SPS and PPS).
 * Buffers hold a 1920x1080 frame.
 */
class JCodecAvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int BUFFER_SIZE = 1920 * 1088 * 3 / 2;

    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private int width;
    private int height;

    /** Adds a new encoder for "video/avc"; MediaCodecs created after this use it. */
    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new JCodecAvcEncoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            byte[] dst = picture.getPlaneData(plane);
            int stride = picture.getPlaneWidth(plane);
            for (int y = 0; y < height >> shift; y++) {
                for (int x = 0; x < width >> shift; x++) {
                    dst[y * stride + x] = (byte) ((in.get() & 0xff) - 128);
                }
            }
        }
        // SPS and PPS come inside each key frame here; Android's encoders give them first as a
        // separate codec-config output buffer.
        out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(BUFFER_SIZE)).getData());
    }
}

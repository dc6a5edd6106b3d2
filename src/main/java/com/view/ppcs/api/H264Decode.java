/*
 * Feeds H.264 packets into the native Decoder and passes each decoded YUV420 frame to a display
 * view. initDecoder must run before decode: it creates the Decoder once and a frame-sized yuvbuf.
 * decode copies each packet into a reused input buffer and pushes it to the decoder. When a frame
 * is ready, it pulls the frame into a reused output buffer, copies it into yuvbuf and displays it.
 * capture converts the latest yuvbuf to RGB using the stored size, and destroyDecoder frees both
 * buffers and then the decoder.
 */
package com.view.ppcs.api;

import android.content.Context;

import com.velravik.video.jni.Decoder;

import java.nio.ByteBuffer;

public class H264Decode {
    private static final int DEFAULT_BUFFER_SIZE = 100 * 1000;
    private Decoder decoder;
    private ByteBuffer mPreDecodeByteBuffer = null;
    private ByteBuffer mDecodedByteBuffer = null;
    /**
     * Width and height stay -1 until the first frame's output size is known; decode compares them
     * with each new frame to detect a change of resolution.
     */
    public int mWidth = -1;
    public int mHeight = -1;
    DisplayManagerView glSurfaceView;
    /**
     * Holds the last displayed frame, which capture converts; decode grows it when a frame is
     * larger than it, and never shrinks it.
     */
    public byte yuvbuf []=null;

    public  int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void initDecoder( Context context ,int decodeType){
        if (decoder == null) {
            decoder = new Decoder(context, decodeType);
            decoder.setFormat(Decoder.COLOR_FORMAT_YUV420);
        }

        if ( yuvbuf == null){
            // room for one 1920x1080 YUV420 frame
            yuvbuf = new byte[1920*1080*3/2];
        }
    }

    public void destroyDecoder() {
        if (mPreDecodeByteBuffer != null) {
            decoder.freeDecodeBuffer(mPreDecodeByteBuffer);
            mPreDecodeByteBuffer = null;
        }
        if (mDecodedByteBuffer != null) {
            decoder.freeDecodeBuffer(mDecodedByteBuffer);
            mDecodedByteBuffer = null;
        }
        if (decoder != null) {
            decoder.destroy();
            decoder = null;
        }
    }

    public void capture(byte[] rgbbuf){
        DeviceAPI.deviceAPI.sccYuv2Rgb(yuvbuf, rgbbuf, mWidth, mHeight);
    }

    /**
     * Reuses the buffer when its capacity already fits frameSize, rewinding it so writing starts
     * at index 0; otherwise it frees the old buffer through the decoder and allocates a new one.
     * For example, a 4096-byte buffer is rewound for a 3000-byte frame but replaced for a
     * 5000-byte one.
     */
    private ByteBuffer checkAndAdjustBufferSize(ByteBuffer buffer, int frameSize) {
        if (buffer == null || buffer.capacity() < frameSize) {
            if (buffer != null) {
                if (decoder != null)
                    decoder.freeDecodeBuffer(buffer);
            }
            buffer = decoder.allocDecodeBuffer(frameSize);
        } else {
            buffer.rewind();
        }
        return buffer;
    }

    public int decode(boolean keyFrame, byte[] h264Buffer, DisplayManagerView displayManagerView) {
        mPreDecodeByteBuffer = checkAndAdjustBufferSize(mPreDecodeByteBuffer,
                h264Buffer.length);
        mPreDecodeByteBuffer.put(h264Buffer);
        // The wall-clock time in milliseconds is passed as the timestamp of this packet.
        long ts = System.currentTimeMillis();
        decoder.consumeNalUnitsFromDirectBuffer(mPreDecodeByteBuffer,
                h264Buffer.length, ts, keyFrame);
        if (decoder.isFrameReady()) {
            int allocByteSize = decoder.getOutputByteSize();
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            // Gives up with -1 only when the width is unknown and either the output size or the
            // height is also unknown.
            if ((allocByteSize == -1 || height == -1) && width == -1) {
                return -1;
            }
            // On the first frame and whenever the size changes, the output buffer is checked (and
            // reallocated when too small), then the decoder is told about the new resolution. The
            // size is kept only once the output size is known.
            if (mDecodedByteBuffer == null || mWidth != width
                    || mHeight != height) {
                allocByteSize = decoder.getOutputByteSize();
                if (allocByteSize == -1) {
                    return -2;
                }
                mWidth = width;
                mHeight = height;
                mDecodedByteBuffer = checkAndAdjustBufferSize(mDecodedByteBuffer, allocByteSize);
                decoder.changeResolution();
            } else {
                // The size is unchanged, so the existing output buffer is reused from its start.
                mDecodedByteBuffer.rewind();
            }
            long decoderHandle;
            decoderHandle = decoder.decodeFrameToDirectBuffer(
                    mDecodedByteBuffer, 0, null, 0);
            if (decoderHandle != -1) {
                // Resetting the position to 0 makes decodeValue copy the frame from its first byte
                // up to the buffer's limit.
                mDecodedByteBuffer.position(0);
                byte[] bytes = decodeValue(mDecodedByteBuffer);
                if (yuvbuf == null || yuvbuf.length < bytes.length) {
                    yuvbuf = new byte[bytes.length];
                }
                System.arraycopy(bytes, 0, yuvbuf, 0, bytes.length);
                displayManagerView.currentDisplay().displayVideo(yuvbuf, width, height, 0);
                return 0;
            }
        }
        // Also returned when the decoder has no complete frame yet or decodeFrameToDirectBuffer
        // reported -1.
        return -1;
    }

    /**
     * Copies the bytes between the buffer's position and its limit into a new array, leaving the
     * position at the limit.
     */
    public byte[] decodeValue(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.limit() - buffer.position()];
        buffer.get(bytes);
        return bytes;
    }
}

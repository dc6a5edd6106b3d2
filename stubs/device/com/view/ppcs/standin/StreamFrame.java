// Helper for the camera stand-in and the sy_scc shadow: the framing of the channel-0 media stream between them.
package com.view.ppcs.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera sends each media frame on channel 0 as one package, a 22-byte header and the payload:
 * <pre>
 * magic    4  "AVF\0"
 * type     1  1 H.264 I-frame (SPS, PPS, IDR), 2 H.264 P-frame, 10 G.711 A-law audio
 * fps      1  frames per second of the video
 * length   4  payload bytes
 * time     4  ms: position in the stream (live: since OpenVideo; SD file: play position)
 * allTime  4  video: length of the SD file in ms (0 live); audio: format, 0 = G.711 (DeviceUtil)
 * userId   4  PlaybackFile's userid (0 live)
 * payload  length bytes: one H.264 access unit (Annex B) or A-law samples at 8000 Hz mono
 * </pre>
 * Numbers are big-endian. The app reads channel 0 in pieces of any size and hands them to
 * sccSendVideoData; {@link Reader} joins them again, and skips to the next magic when bytes
 * before it do not start a package (after sccCleanVideoCach dropped a frame's first part, the
 * rest comes first).
 */
public final class StreamFrame {
    public static final int TYPE_I_FRAME = 1;
    public static final int TYPE_P_FRAME = 2;
    public static final int TYPE_AUDIO = 10;
    public static final int HEADER_LENGTH = 22;
    public static final int MAX_PAYLOAD = 1024 * 1024;

    private static final byte[] MAGIC = {'A', 'V', 'F', 0};

    public final int type;
    public final int fps;
    public final int time;
    public final int allTime;
    public final int userId;
    public final byte[] payload;

    public StreamFrame(int type, int fps, int time, int allTime, int userId, byte[] payload) {
        this.type = type;
        this.fps = fps;
        this.time = time;
        this.allTime = allTime;
        this.userId = userId;
        this.payload = payload;
    }

    /** The package as sent on channel 0. */
    public byte[] pack() {
        byte[] out = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        out[4] = (byte) type;
        out[5] = (byte) fps;
        putInt(out, 6, payload.length);
        putInt(out, 10, time);
        putInt(out, 14, allTime);
        putInt(out, 18, userId);
        System.arraycopy(payload, 0, out, HEADER_LENGTH, payload.length);
        return out;
    }

    private static void putInt(byte[] buf, int at, int value) {
        buf[at] = (byte) (value >>> 24);
        buf[at + 1] = (byte) (value >>> 16);
        buf[at + 2] = (byte) (value >>> 8);
        buf[at + 3] = (byte) value;
    }

    private static int getInt(byte[] buf, int at) {
        return ((buf[at] & 0xff) << 24) | ((buf[at + 1] & 0xff) << 16) | ((buf[at + 2] & 0xff) << 8)
                | (buf[at + 3] & 0xff);
    }

    /** Joins the pieces of one stream into packages. Not thread-safe. */
    public static final class Reader {
        private byte[] buf = new byte[0];
        private int length;

        /** Adds a piece and returns the packages it completes. */
        public List<StreamFrame> add(byte[] data, int size) {
            if (length + size > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length * 2, length + size)];
                System.arraycopy(buf, 0, bigger, 0, length);
                buf = bigger;
            }
            System.arraycopy(data, 0, buf, length, size);
            length += size;
            List<StreamFrame> frames = new ArrayList<StreamFrame>();
            int pos = 0;
            while (true) {
                pos = nextMagic(pos);
                if (pos < 0) {
                    // keeps a tail that may be the start of the next magic
                    pos = Math.max(0, length - (MAGIC.length - 1));
                    break;
                }
                if (length - pos < HEADER_LENGTH) {
                    break;
                }
                int type = buf[pos + 4];
                int payloadLength = getInt(buf, pos + 6);
                if (payloadLength < 0 || payloadLength > MAX_PAYLOAD
                        || (type != TYPE_I_FRAME && type != TYPE_P_FRAME && type != TYPE_AUDIO)) {
                    pos++;
                    continue;
                }
                if (length - pos - HEADER_LENGTH < payloadLength) {
                    break;
                }
                byte[] payload = new byte[payloadLength];
                System.arraycopy(buf, pos + HEADER_LENGTH, payload, 0, payloadLength);
                frames.add(new StreamFrame(type, buf[pos + 5] & 0xff, getInt(buf, pos + 10),
                        getInt(buf, pos + 14), getInt(buf, pos + 18), payload));
                pos += HEADER_LENGTH + payloadLength;
            }
            System.arraycopy(buf, pos, buf, 0, length - pos);
            length -= pos;
            return frames;
        }

        private int nextMagic(int from) {
            for (int i = from; i <= length - MAGIC.length; i++) {
                if (buf[i] == MAGIC[0] && buf[i + 1] == MAGIC[1] && buf[i + 2] == MAGIC[2] && buf[i + 3] == MAGIC[3]) {
                    return i;
                }
            }
            return -1;
        }
    }
}

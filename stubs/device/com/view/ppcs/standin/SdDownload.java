// Stand-in for the camera's SD-card download: sends one file's bytes on channel 3 as download packets.
package com.view.ppcs.standin;

/**
 * One DownloadFile transfer of a session. Channel 3 carries download packets: {@code "DWN\0"},
 * the request's userid (4 bytes, big-endian), the packet index (4 bytes BE: 0, 1, 2... for data,
 * -1000 for the last packet, which has no data), the data length (4 bytes BE), the data. The data
 * of a file starts at the request's pos and is sent in pieces of {@link #CHUNK} bytes, one
 * packet a frame, {@link #PAUSE_MS} ms apart (about 3 MB/s), so a transfer can be stopped midway.
 * <p>
 * A file's bytes are made from its path: {@link #fileBytes} gives the same bytes every time.
 */
public final class SdDownload implements Runnable {
    public static final int CHANNEL = 3;
    public static final int END = -1000;
    public static final int CHUNK = 32 * 1024;
    public static final int PAUSE_MS = 10;

    private static final byte[] MAGIC = {'D', 'W', 'N', 0};

    /** Where the packets go: the session's channel frames. */
    interface Sink {
        void send(int channel, byte[] payload);
    }

    private final Sink sink;
    private final String path;
    private final int size;
    private final int pos;
    private final int userId;
    private volatile boolean stopped;

    SdDownload(Sink sink, String path, int size, int pos, int userId) {
        this.sink = sink;
        this.path = path;
        this.size = size;
        this.pos = Math.max(0, Math.min(pos, size));
        this.userId = userId;
    }

    /** The bytes the camera serves for the file at path, size bytes long. */
    public static byte[] fileBytes(String path, int size) {
        byte[] bytes = new byte[size];
        fill(path.hashCode(), 0, bytes, bytes.length);
        return bytes;
    }

    private static void fill(int seed, int offset, byte[] out, int length) {
        for (int i = 0; i < length; i++) {
            int x = seed ^ ((offset + i) * 0x9E3779B9);
            x ^= x >>> 16;
            x *= 0x85EBCA6B;
            x ^= x >>> 13;
            out[i] = (byte) x;
        }
    }

    void start() {
        Thread thread = new Thread(this, "camera-standin-download");
        thread.setDaemon(true);
        thread.start();
    }

    /** No packet is sent after this returns, except one already being written. */
    void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        int seed = path.hashCode();
        byte[] data = new byte[CHUNK];
        int index = 0;
        try {
            for (int offset = pos; offset < size && !stopped; offset += CHUNK) {
                int length = Math.min(CHUNK, size - offset);
                fill(seed, offset, data, length);
                sink.send(CHANNEL, packet(index++, data, length));
                Thread.sleep(PAUSE_MS);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (!stopped) {
            sink.send(CHANNEL, packet(END, data, 0));
        }
    }

    private byte[] packet(int index, byte[] data, int length) {
        byte[] out = new byte[MAGIC.length + 12 + length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        putInt(out, 4, userId);
        putInt(out, 8, index);
        putInt(out, 12, length);
        System.arraycopy(data, 0, out, 16, length);
        return out;
    }

    private static void putInt(byte[] out, int at, int value) {
        out[at] = (byte) (value >>> 24);
        out[at + 1] = (byte) (value >>> 16);
        out[at + 2] = (byte) (value >>> 8);
        out[at + 3] = (byte) value;
    }
}

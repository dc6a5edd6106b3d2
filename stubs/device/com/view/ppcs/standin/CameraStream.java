// Helper for the camera stand-in: one session's channel-0 stream (live view or an SD file), H.264 encoded with JCodec plus G.711 A-law audio.
package com.view.ppcs.standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packages as {@link StreamFrame} describes them.
 * <ul>
 * <li>Picture: colour bars (red, green, blue, white) over the top two thirds, a white square
 *     moving across a grey band below. One second of it, an I-frame then P-frames, is encoded once
 *     per size and sent over and over, so every second starts with an I-frame.</li>
 * <li>Size by OpenVideo's stream (the quality): 1 (HD) 320x240, 2 (SD) 256x192, other (VGA)
 *     176x144. SD files play at 320x240.</li>
 * <li>Audio: a 440 Hz tone, one package per video frame. Live view sends it while OpenAudio
 *     state 1 holds, an SD file always.</li>
 * <li>An SD file plays until its video payloads add up to the file's size, since the app's
 *     progress bar counts them against that size; its length in ms (allTime) follows from the
 *     loop's bytes per second.</li>
 * </ul>
 */
final class CameraStream {
    static final int FPS = 15;

    /** Where the packages go: the session's channel 0. */
    interface Sink {
        void send(byte[] pkg);
    }

    private static final int SAMPLE_RATE = 8000;
    /** Encoded loops by size ("320x240"), shared by every stream. */
    private static final Map<String, List<byte[]>> LOOPS = new HashMap<String, List<byte[]>>();
    /** One second of the tone in A-law: 440 whole periods, so it repeats seamlessly. */
    private static final byte[] TONE = tone();

    private final Sink sink;
    final int width;
    private final int height;
    private final int userId;
    private final int fileSize;
    private volatile boolean audio;
    private volatile boolean running = true;

    private CameraStream(Sink sink, int width, int height, int userId, int fileSize, boolean audio) {
        this.sink = sink;
        this.width = width;
        this.height = height;
        this.userId = userId;
        this.fileSize = fileSize;
        this.audio = audio;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stream();
            }
        }, "camera-standin-stream");
        thread.setDaemon(true);
        thread.start();
    }

    /** Live view at the quality OpenVideo asked for. */
    static CameraStream live(Sink sink, int quality, boolean audio) {
        if (quality == 1) {
            return new CameraStream(sink, 320, 240, 0, 0, audio);
        }
        if (quality == 2) {
            return new CameraStream(sink, 256, 192, 0, 0, audio);
        }
        return new CameraStream(sink, 176, 144, 0, 0, audio);
    }

    /** An SD file of fileSize bytes, its packages marked with the PlaybackFile request's userid. */
    static CameraStream playback(Sink sink, int userId, int fileSize) {
        return new CameraStream(sink, 320, 240, userId, fileSize, true);
    }

    void setAudio(boolean audio) {
        this.audio = audio;
    }

    void stop() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    private void stream() {
        List<byte[]> loop = loop(width, height);
        int loopBytes = 0;
        for (byte[] frame : loop) {
            loopBytes += frame.length;
        }
        int allTime = fileSize > 0 ? (int) (fileSize * 1000L / loopBytes) : 0;
        int audioPerFrame = SAMPLE_RATE / FPS;
        long sent = 0;
        long start = System.nanoTime();
        for (int n = 0; running; n++) {
            long wait = (start + n * 1000000000L / FPS - System.nanoTime()) / 1000000L;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
            byte[] frame = loop.get(n % FPS);
            if (fileSize > 0 && sent >= fileSize) {
                break;
            }
            sent += frame.length;
            int time = (int) (n * 1000L / FPS);
            int type = n % FPS == 0 ? StreamFrame.TYPE_I_FRAME : StreamFrame.TYPE_P_FRAME;
            sink.send(new StreamFrame(type, FPS, time, allTime, userId, frame).pack());
            if (audio) {
                byte[] samples = new byte[audioPerFrame];
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = TONE[(n * audioPerFrame + i) % TONE.length];
                }
                // allTime 0: G.711
                sink.send(new StreamFrame(StreamFrame.TYPE_AUDIO, FPS, time, 0, userId, samples).pack());
            }
        }
        running = false;
    }

    private static List<byte[]> loop(int width, int height) {
        String key = width + "x" + height;
        synchronized (LOOPS) {
            List<byte[]> loop = LOOPS.get(key);
            if (loop == null) {
                loop = new ArrayList<byte[]>();
                H264Encoder encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(FPS);
                for (int i = 0; i < FPS; i++) {
                    Picture picture = picture(width, height, i);
                    ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                    loop.add(NIOUtils.toArray(encoder.encodeFrame(picture, out).getData()));
                }
                LOOPS.put(key, loop);
            }
            return loop;
        }
    }

    /** Frame i of the loop; JCodec keeps samples as value - 128. */
    private static Picture picture(int width, int height, int i) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[][] planes = picture.getData();
        int[][] bars = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}};
        int barsHeight = height * 2 / 3;
        int square = 16;
        int squareX = i * (width - square) / (FPS - 1);
        int squareY = barsHeight + (height - barsHeight - square) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] rgb;
                if (y < barsHeight) {
                    rgb = bars[x * bars.length / width];
                } else if (x >= squareX && x < squareX + square && y >= squareY && y < squareY + square) {
                    rgb = bars[3];
                } else {
                    rgb = new int[]{96, 96, 96};
                }
                // BT.601, studio range, as the renderer and sccYuv2Rgb read it
                int luma = 16 + (66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128) / 256;
                planes[0][y * width + x] = (byte) (luma - 128);
                if (y % 2 == 0 && x % 2 == 0) {
                    int u = 128 + (-38 * rgb[0] - 74 * rgb[1] + 112 * rgb[2] + 128) / 256;
                    int v = 128 + (112 * rgb[0] - 94 * rgb[1] - 18 * rgb[2] + 128) / 256;
                    int at = (y / 2) * (width / 2) + x / 2;
                    planes[1][at] = (byte) (u - 128);
                    planes[2][at] = (byte) (v - 128);
                }
            }
        }
        return picture;
    }

    private static byte[] tone() {
        byte[] tone = new byte[SAMPLE_RATE];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = G711.encode((int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return tone;
    }
}

/*
 * Drives RawDataProcessor end to end under Robolectric. Sixty flat grey 160x120 frames are encoded
 * once with JCodec, wrapped in AvData with time stamps 66 ms apart, and pushed through the
 * processor's video callback. A listener registered in create() records, for each decoded frame,
 * its format, size, time stamp and centre pixel, plus the virtual and real clock at delivery, into
 * the shared decoded list. Tests wait on that list with the polling helpers, drive the traffic and
 * frame-rate monitors with an RxJava TestScheduler, and read recorded MP4 files back with JCodec.
 * tearDown stops the processor and then resets RxJavaHooks, so one test's scheduler hook does not
 * carry into the next.
 */
package com.velravik.video.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.callback.data.OnAudioDataCallback;
import com.velravik.sdk.device.constant.DataCode;
import com.velravik.sdk.device.constant.MsgType;
import com.velravik.video.callback.DistributeCallback;
import com.velravik.video.callback.OnFigureOutFrameListener;
import com.velravik.video.callback.OnRecordInitResultCallback;
import com.velravik.video.constant.Category;
import com.velravik.video.jni.Decoder;
import com.velravik.video.mp4.Mp4Recorder;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The video SDK's pipeline fed as a camera feeds it: JCodec-encoded H.264 frames (an I frame every
 * 25) into the processor's video callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RawDataProcessorTest {
    private static final String DID = "AHCC-100001-ABCDE";
    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;
    /**
     * Time-stamp step per frame number, about 15 fps; feed(i, n) stamps n * 66, so number 84 gets
     * 5544 ms.
     */
    private static final int GAP_MS = 66;
    /**
     * Shared by every test in the class and filled once by encodeFrames; keys.get(i) tells whether
     * frames.get(i) came out of the encoder as a key frame.
     */
    private static List<byte[]> frames;
    private static List<Boolean> keys;

    private RawDataProcessor processor;
    /**
     * One entry per decoded frame: {type, width, height, size, time stamp, centre byte, virtual
     * ms, real ms}. The list is synchronized because the listener runs on the processor's threads
     * while the test reads it.
     */
    private final List<long[]> decoded = Collections.synchronizedList(new ArrayList<long[]>());

    @After
    public void tearDown() {
        // processor is still null if a test failed before create(), so there is nothing to
        // unregister or stop.
        if (processor != null) {
            processor.unregistTrafficMonitor();
            processor.unregistOnLowFrameRateListener();
            processor.insertAudioDataCallback(Category.LIVE_VIDEO, 0, null);
            processor.stop();
        }
        // Removes the computation-scheduler hook that useTestScheduler installs; otherwise later
        // tests' monitors would run on a TestScheduler that nobody advances.
        RxJavaHooks.reset();
    }

    @Test
    public void everyListenerGetsEachDecodedFrameAtItsSize() throws Exception {
        // Counts calls to a second listener, showing that registering adds to the listener
        // create() made rather than replacing it.
        final AtomicInteger second = new AtomicInteger();
        start(Category.LIVE_VIDEO);
        processor.registOnFigureOutFrameListener(new OnFigureOutFrameListener() {
            @Override
            public void onFigureOutFrame(String deviceId, int type, int width, int height, ByteBuffer bb, long prt,
                                         int size, int index) {
                second.incrementAndGet();
            }
        });
        for (int i = 0; i < 60; i++) {
            feed(i, i);
        }
        awaitFrames(60);
        assertEquals(60, second.get());
        for (int i = 0; i < 60; i++) {
            long[] frame = decoded.get(i);
            // BGR32 output is 4 bytes per pixel, so the size check is 160 * 120 * 4 = 76800.
            assertEquals(Decoder.COLOR_FORMAT_BGR32, frame[0]);
            assertEquals(WIDTH, frame[1]);
            assertEquals(HEIGHT, frame[2]);
            assertEquals(WIDTH * HEIGHT * 4, frame[3]);
            // Time stamps pass through unchanged: frame 59 arrives stamped 59 * 66 = 3894.
            assertEquals(i * GAP_MS, frame[4]);
            // flat grey frames: R = G = B = 1.164 * (Y - 16)
            assertEquals((298 * (luma(i) - 16) + 128) >> 8, frame[5], 3);
        }
    }

    @Test
    public void pausedQueueFillsDropsUntilKeyFrameAndStopEndsDecoding() throws Exception {
        start(Category.LIVE_VIDEO);
        feed(0, 0);
        awaitFrames(1);
        processor.pause();
        // the distributor thread's 300 ms poll ends before it sees the pause
        Thread.sleep(700);
        // Numbers 1 to 80 use encoded frames 1 to 59 and then 0 to 20 (i % 60); none of them may
        // be decoded while the processor is paused.
        for (int i = 1; i <= 80; i++) {
            feed(i % 60, i);
        }
        Thread.sleep(300);
        assertEquals(1, decoded.size());
        // the queue holds 80: this frame starts drop mode, the P frames after the resume are dropped
        feed(21, 81);
        processor.resume();
        // 81 is frame 0 plus the 80 queued frames; number 81, a P frame, was dropped.
        awaitFrames(81);
        // Frames 22 and 23 are P frames and are still dropped. Frame 25 is a key frame (every
        // 25th), so it and frame 26 decode, making 83 in all.
        feed(22, 82);
        feed(23, 83);
        feed(25, 84);
        feed(26, 85);
        awaitFrames(83);
        Thread.sleep(300);
        assertEquals(83, decoded.size());
        // Index 81 is the first frame decoded after drop mode: key frame 25, fed with number 84.
        assertEquals(84 * GAP_MS, decoded.get(81)[4]);

        processor.stop();
        // A frame fed after stop() is not decoded, so the count stays at 83.
        feed(27, 86);
        Thread.sleep(300);
        assertEquals(83, decoded.size());
    }

    @Test
    public void playbackIsPacedByFrameTimestampsAndLiveIsNot() throws Exception {
        start(Category.PLAYBACK_VIDEO);
        long virtual = SystemClock.uptimeMillis();
        long real = System.nanoTime() / 1000000;
        for (int i = 0; i < 10; i++) {
            feed(i, i);
        }
        awaitFrames(10);
        // Under Robolectric SystemClock.sleep moves the virtual clock without waiting: a frame's
        // wait shows as virtual time, and with the real time spent decoding makes up the 66 ms
        // time-stamp gaps (1 ms less every other frame; the limiter reads whole milliseconds).
        long[] last = decoded.get(9);
        // Nine 66 ms gaps make 594 ms; the check allows 20 ms below that for the whole-millisecond
        // reading the comment above describes.
        assertTrue(last[6] - virtual + last[7] - real >= 9 * GAP_MS - 20);

        // The playback processor is stopped and the list cleared before a live processor starts
        // with the same listener set-up.
        processor.stop();
        decoded.clear();
        start(Category.LIVE_VIDEO);
        virtual = SystemClock.uptimeMillis();
        // time stamps 1.98 s apart
        for (int i = 0; i < 10; i++) {
            feed(i, i * 30);
        }
        awaitFrames(10);
        // If live frames were paced like playback, the tenth would wait 9 * 30 * 66 = 17820
        // virtual ms; live delivery must stay under one 30-frame gap of 1980 ms.
        assertTrue(decoded.get(9)[6] - virtual < 30 * GAP_MS);
    }

    @Test
    public void trafficIsTheBytesFedPerSecond() throws Exception {
        // Computation-scheduler timers now fire only when tick() advances this clock.
        TestScheduler clock = useTestScheduler();
        final List<String> reported = new ArrayList<>();
        start(Category.LIVE_VIDEO);
        processor.registTrafficMonitor(new TrafficMonitorHelper.OnTrafficMonitorListener() {
            @Override
            public void onTrafficStatistics(String id, String pretty) {
                reported.add(pretty);
            }
        });
        long bytes = 0;
        for (int i = 0; i < 60; i++) {
            feed(i, i);
            // Adds up the encoded bytes fed; because no virtual time has passed, all of them fall
            // in the first second.
            bytes += frames.get(i).length;
        }
        String pretty = TrafficMonitorHelper.sizeConverter(bytes) + "/s";
        // The current figure can be read before any report: sizeConverter's text for the byte
        // count with "/s" appended.
        assertEquals(pretty, processor.getCurrentTraffic());

        // One virtual second on, the listener gets exactly the figure built up so far.
        tick(clock, 1);
        assertEquals(Collections.singletonList(pretty), reported);
        // each report starts a new second
        tick(clock, 1);
        // Nothing was fed in the second second, so its report is zero bytes.
        assertEquals("0B/s", reported.get(1));
    }

    @Test
    public void slowFeedRaisesLowFrameRateAlertUntilItRecovers() throws Exception {
        TestScheduler clock = useTestScheduler();
        final List<LowFrameRateMonitorHelper.FrameRateStatus> states = new ArrayList<>();
        start(Category.LIVE_VIDEO);
        processor.registOnLowFrameRateListener(new LowFrameRateMonitorHelper.OnLowFrameRateListener() {
            @Override
            public void onFrameRateStatusChanged(String deviceId, LowFrameRateMonitorHelper.FrameRateStatus state) {
                states.add(state);
            }
        });
        // counting starts with the first check, 3 s in
        tick(clock, 3);
        int n = 0;
        for (int fps : new int[]{30, 30, 30, 21, 20, 20}) {
            for (int i = 0; i < fps; i++, n++) {
                // n counts every frame fed; it sets the time stamp and, taken mod 60, picks the
                // encoded frame.
                feed(n % 60, n);
            }
            tick(clock, 1);
        }
        // Seconds of 30, 30, 30, 21, 20 and 20 frames raise no status change.
        assertTrue(states.isEmpty());
        feed(n % 60, n++);
        // A following second with a single frame brings the one LOW report.
        tick(clock, 1);
        assertEquals(Collections.singletonList(LowFrameRateMonitorHelper.FrameRateStatus.LOW), states);

        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < 30; i++, n++) {
                feed(n % 60, n);
            }
            tick(clock, 1);
        }
        // Three seconds at 30 fps bring exactly one further report, NORMAL, so LOW is not repeated
        // while the rate recovers.
        assertEquals(2, states.size());
        assertEquals(LowFrameRateMonitorHelper.FrameRateStatus.NORMAL, states.get(1));
    }

    @Test
    public void liveAudioPassesThroughAudioProcessToTheInsertedCallback() throws Exception {
        final List<AvData> heard = Collections.synchronizedList(new ArrayList<AvData>());
        start(Category.LIVE_VIDEO);
        // before a callback is inserted live audio has nowhere to go
        processor.getAudioDataCallback().onRecieve(DID, MsgType.AUDIO_DATA, audio(0));
        processor.insertAudioDataCallback(Category.LIVE_VIDEO, 8000,
                new OnAudioDataCallback() {
                    @Override
                    public void onRecieve(String deviceId, MsgType msgType, AvData data) {
                        heard.add(data);
                    }
                });
        for (int i = 1; i <= 5; i++) {
            processor.getAudioDataCallback().onRecieve(DID, MsgType.AUDIO_DATA, audio(i));
        }
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() >= 5;
            }
        });
        // The extra 100 ms gives a late or duplicate delivery time to show up in the count.
        Thread.sleep(100);
        assertEquals(5, heard.size());
        for (int i = 0; i < 5; i++) {
            // pcm[0] carries i, so this checks order and shows that the block sent before the
            // callback was inserted (tagged 0) never arrives.
            assertEquals(i + 1, heard.get(i).getData()[0]);
        }
    }

    @Test
    public void recordingWritesAnMp4ThatJCodecReadsBack() throws Exception {
        File folder = new File("target/records");
        folder.mkdirs();
        // A one-element array so the anonymous callback can store the reported path, or "failed".
        final String[] path = new String[1];
        OnRecordInitResultCallback started = new OnRecordInitResultCallback() {
            @Override
            public void onRecordInitResult(boolean success, String filePath) {
                path[0] = success ? filePath : "failed";
            }
        };
        create(Category.LIVE_VIDEO);
        // 8000 Hz, 1 channel, 16 bit, matching audio(i): 66 ms * 8000 samples/s * 2 bytes = 1056
        // bytes per block.
        processor.setAudioParam(8000, 1, 16);
        processor.start();
        // live audio reaches the recorder through the AudioProcess an inserted callback starts
        processor.insertAudioDataCallback(Category.LIVE_VIDEO, 8000,
                new OnAudioDataCallback() {
                    @Override
                    public void onRecieve(String deviceId, MsgType msgType, AvData data) {
                    }
                });
        for (int i = 0; i < 20; i++) {
            feed(i, i);
        }
        awaitFrames(20);
        processor.startRecord(folder.getPath(), started);
        // The path is checked straight after startRecord, so the test relies on the init callback
        // having already run by then.
        assertTrue(path[0].startsWith(folder.getPath()));
        for (int i = 20; i < 60; i++) {
            feed(i, i);
            processor.getAudioDataCallback().onRecieve(DID, MsgType.AUDIO_DATA, audio(i));
            // Feeds in real time, one video frame and one 66 ms audio block every 66 ms.
            Thread.sleep(GAP_MS);
        }
        awaitFrames(60);
        processor.stopRecord();
        // The audio fed during this recording must give the file exactly one audio track.
        assertReadBack(path[0], 1);

        // a camera without a microphone: the same audio parameters, no audio data
        path[0] = null;
        // A second recording on the same processor, with the audio parameters still set but no
        // audio fed.
        processor.startRecord(folder.getPath(), started);
        for (int i = 0; i < 30; i++) {
            // Numbers 60 to 89 keep the time stamps rising after the first recording.
            feed(i, 60 + i);
        }
        awaitFrames(90);
        processor.stopRecord();
        assertReadBack(path[0], 0);
    }

    @Test
    public void distributorTakesAResumeThatMeetsItsPauseCheckAndStartsAgainAfterStop() throws Exception {
        final List<Thread> delivered = Collections.synchronizedList(new ArrayList<Thread>());
        DistributeCallback callback = new DistributeCallback() {
            @Override
            public void onDistributeAvData(String deviceId, AvData avData) {
                delivered.add(Thread.currentThread());
            }

            @Override
            public void release() {
            }
        };
        DistributeController controller = new DistributeController(DID, 0);
        controller.setDistributeCallback(callback);
        controller.start();
        controller.sendVideoData(new AvData());
        // The first delivery also records the consumer thread, which later checks inspect.
        awaitSize(delivered, 1);
        // the consumer sees the pause while resume() runs: it is held at the pause lock meanwhile
        synchronized (ReflectionHelpers.getField(controller, "mPauseLock")) {
            controller.pause();
            // BLOCKED shows the consumer is waiting on the pause lock the test holds, so resume()
            // runs while it is at its pause check; once released, it must still deliver the next
            // item.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return delivered.get(0).getState() == Thread.State.BLOCKED;
                }
            });
            controller.resume();
        }
        controller.sendVideoData(new AvData());
        awaitSize(delivered, 2);

        controller.stop();
        // The callback is set again before the restart, as it was before the first start.
        controller.setDistributeCallback(callback);
        controller.start();
        controller.sendVideoData(new AvData());
        awaitSize(delivered, 3);
        // the first loop ended at the first stop()
        delivered.get(0).join(1000);
        assertFalse(delivered.get(0).isAlive());
        controller.stop();
    }

    @Test
    public void recorderStopWaitsForTheFrameBeingEncodedAndTheRecorderRecordsAgain() throws Exception {
        encodeFrames();
        final AtomicInteger encoded = new AtomicInteger();
        Mp4Recorder recorder = new Mp4Recorder();
        // the phone's encoder, slow on the second frame; the first dequeue after start reports
        // the output format, so the first frame's output is taken at the second's input
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        try {
                            // The second call sleeps 500 ms, so stop() comes while that frame is
                            // still inside the encoder.
                            Thread.sleep(encoded.incrementAndGet() == 2 ? 500 : 0);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        // Each output is the first encoded frame, which JCodec can decode when the
                        // file is read back.
                        out.put(frames.get(0));
                    }
                }));
        new File("target/records").mkdirs();
        String[] paths = {"target/records/stop-1.mp4", "target/records/stop-2.mp4"};
        for (String path : paths) {
            recorder.setRecordFilePath(path);
            recorder.setFps(15);
            recorder.setWidth(WIDTH);
            recorder.setHeight(HEIGHT);
            // start() must return 1 for each of the two files, which shows the recorder starts
            // again after stop().
            assertEquals(1, recorder.start());
            for (int i = 0; i < 2; i++) {
                final int before = encoded.get();
                // A zeroed frame of 160 * 120 * 3 / 2 = 28800 bytes, the size of a 4:2:0 picture.
                recorder.writeVideo(WIDTH, HEIGHT, new byte[WIDTH * HEIGHT * 3 / 2]);
                // Waits until the codec has taken this frame before writing the next, so exactly
                // two frames have entered the encoder before stop().
                await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return encoded.get() > before;
                    }
                });
            }
            recorder.stop();
            // two seconds on the clock the recorder pads lost frames by
            SystemClock.sleep(2000);
        }
        // Both files hold both frames: stop() waited for the slow second frame, and the second
        // file comes from the recorder started again.
        assertEquals(2, assertReadBack(paths[0], 0));
        assertEquals(2, assertReadBack(paths[1], 0));
    }

    /**
     * Decodes every frame with FrameGrab, checks that each is 160x120 and that there is at least
     * one, then reopens the file with MP4Demuxer to count its audio tracks; returns the number of
     * frames.
     */
    private static int assertReadBack(String path, int audioTracks) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        Picture picture;
        int count = 0;
        while ((picture = grab.getNativeFrame()) != null) {
            assertEquals(WIDTH, picture.getCroppedWidth());
            assertEquals(HEIGHT, picture.getCroppedHeight());
            count++;
        }
        assertTrue(count > 0);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        assertEquals(audioTracks, demuxer.getAudioTracks().size());
        return count;
    }

    private void start(Category category) {
        create(category);
        processor.start();
    }

    private void create(Category category) {
        // The processor is built for the category with channel array {0} and two false flags; the
        // listener registered here fills decoded.
        processor = new RawDataProcessor(RuntimeEnvironment.getApplication(), DID, category, new int[]{0},
                false, false);
        processor.registOnFigureOutFrameListener(new OnFigureOutFrameListener() {
            @Override
            public void onFigureOutFrame(String deviceId, int type, int width, int height, ByteBuffer bb, long prt,
                                         int size, int index) {
                // Byte offset of the centre pixel at 4 bytes per pixel: (60 * 160 + 80) * 4 =
                // 38720.
                int centre = (height / 2 * width + width / 2) * 4;
                // Absolute get leaves the buffer's position alone, and & 0xff turns the byte into
                // 0 to 255.
                decoded.add(new long[]{type, width, height, size, prt, bb.get(centre) & 0xff,
                        SystemClock.uptimeMillis(), System.nanoTime() / 1000000});
            }
        });
    }

    /** Feeds encoded frame i with the time stamp of frame number n. */
    private void feed(int i, int n) throws Exception {
        // Encodes the 60 frames on first use.
        encodeFrames();
        AvData data = new AvData();
        data.setCh_no(0);
        data.setData_code(DataCode.H264);
        data.setData(frames.get(i));
        data.setSize(frames.get(i).length);
        // The key flag is taken from JCodec's own frame type.
        data.setKey_frame(keys.get(i) ? 1 : 0);
        data.setTime_stamp((long) n * GAP_MS);
        processor.getVideoRawDataCallback().onRecieve(DID, MsgType.VIDEO_DATA, data);
    }

    private static AvData audio(int i) {
        // 66 ms of 16-bit mono at 8 kHz
        byte[] pcm = new byte[1056];
        // The first byte tags the block with i, so receivers can check order.
        pcm[0] = (byte) i;
        AvData data = new AvData();
        data.setData(pcm);
        data.setSize(pcm.length);
        data.setTime_stamp((long) i * GAP_MS);
        return data;
    }

    /**
     * Luma runs from 40 at frame 0 to 217 at frame 59, so every frame's grey differs; frame 10 has
     * Y 70, and its expected RGB is (298 * 54 + 128) >> 8 = 63.
     */
    private static int luma(int i) {
        return 40 + i * 3;
    }

    /**
     * Synchronized and idempotent: the first call fills both lists, and later calls from any test
     * in the class reuse them.
     */
    private static synchronized void encodeFrames() {
        if (frames != null) {
            return;
        }
        frames = new ArrayList<>();
        keys = new ArrayList<>();
        H264Encoder encoder = H264Encoder.createH264Encoder();
        for (int i = 0; i < 60; i++) {
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            // YUV420J plane samples are stored offset by 128, so Y is written as luma - 128; the
            // chroma planes stay 0, which is neutral.
            Arrays.fill(picture.getPlaneData(0), (byte) (luma(i) - 128));
            // The output buffer holds 160 * 120 * 3 = 57600 bytes.
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 3));
            // Copies only the bytes between the encoded buffer's position and its limit.
            byte[] bytes = new byte[frame.getData().remaining()];
            frame.getData().get(bytes);
            frames.add(bytes);
            keys.add(frame.isKeyFrame());
        }
    }

    private static TestScheduler useTestScheduler() {
        final TestScheduler scheduler = new TestScheduler();
        // Every computation-scheduler request returns this TestScheduler until tearDown calls
        // RxJavaHooks.reset.
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler ignored) {
                return scheduler;
            }
        });
        return scheduler;
    }

    /** Moves the monitors' timers on and lets their main-thread reports run. */
    private static void tick(TestScheduler clock, int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Runs reports posted to the main looper, so listeners have seen them by the time tick
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitFrames(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return decoded.size() >= count;
            }
        });
        // Asserts the exact count after the wait, so surplus frames fail the test as well.
        assertEquals(count, decoded.size());
    }

    private static void awaitSize(final List<?> list, final int size) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= size;
            }
        });
        assertEquals(size, list.size());
    }

    /**
     * Polls every 10 ms for up to 30 s; on timeout it returns without failing, and the caller's
     * assertion reports the problem.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.call() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
    }
}

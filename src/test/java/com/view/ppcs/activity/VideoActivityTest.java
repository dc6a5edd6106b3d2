/*
 * Drives VideoActivity end to end under Robolectric with native graphics, against a CameraStandIn
 * that setUp serves for DOOR and tearDown stops. Each test reaches the screen through openCamera,
 * which taps the first row of MainActivity's device list, builds the activity from the intent that
 * tap started, and waits for the loading view to go. Decoding, audio and the network run on other
 * threads, so checks poll with waitFor instead of asserting at once. The speaker listener gathers
 * every AudioTrack write into played, which those threads share under its lock. leave tears the
 * screen down and drains the main looper before the next check.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.H264Decode;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.standin.CameraStandIn;
import com.view.ppcs.standin.G711;
import com.view.ppcs.support.MediaFiles;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.support.VideoQualityPrefs;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * VideoActivity against the camera stand-in: live view, quality, sound and talk, capture, record,
 * the picture controls and SD-card playback, each through the real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {
    /**
     * The full id the CameraStandIn serves and setUp logs in to; DeviceManger looks the Device up
     * by it.
     */
    private static final String DOOR = "AHCC-100001-ABCDE";

    private CameraStandIn standIn;
    private MainActivity main;
    private Device device;
    /**
     * The screen under test. openCamera and the SD-file test replace it, and video() and leave()
     * act on whichever is current.
     */
    private ActivityController<VideoActivity> controller;
    /**
     * Every PCM byte the app writes to an AudioTrack, in write order. It is filled from audio
     * threads, so both writes and reads lock on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Added in setUp and removed in tearDown, so it never collects audio from a later test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set up before MainActivity is built, so the login that the next lines wait for has a
        // camera to reach.
        standIn = Screens.storeAndServe(DOOR, "door-pwd");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login completes off the main thread; waitFor fails the test after 15 s.
        waitFor("the login", () -> Screens.loggedIn(DOOR));
        device = DeviceManger.getDevice(DOOR);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Drops the microphone source that the talk test installs, so it cannot feed a later test.
        ShadowAudioRecord.clearSource();
        Screens.stop(standIn);
    }

    @Test
    public void liveViewShowsTheStandInsFrames() throws Exception {
        VideoActivity video = openCamera();
        // The default quality streams 256x192; the HD test expects 320x240 after switching.
        assertEquals(256, decoder().getWidth());
        assertEquals(192, decoder().getHeight());

        // Draws the whole window, so the check covers what the views show and not just the
        // decoder's output. It also writes video-live.png.
        Bitmap shot = screenshot(video, "video-live.png");
        // the colour bars fill the top two thirds of the picture: red, green, blue, white
        int y = shot.getHeight() / 3;
        assertColor(Color.RED, shot.getPixel(shot.getWidth() / 8, y));
        assertColor(Color.GREEN, shot.getPixel(shot.getWidth() * 3 / 8, y));
        assertColor(Color.BLUE, shot.getPixel(shot.getWidth() * 5 / 8, y));

        // a file's playback started while the live stream runs: one thread reads the stream
        JsonObject listed = standIn.getSettings(DOOR).getAsJsonArray("files").get(0).getAsJsonObject();
        // A second stream reader beside the live one would make streamReaders return 2, and the
        // wait would time out.
        device.playbackFile(1, 0, new Gson().fromJson(listed, VideoFile.class).getPath());
        waitFor("one stream reader", () -> streamReaders() == 1);
    }

    @Test
    public void qualityChoiceReopensTheStreamAndIsKeptForTheCamera() throws Exception {
        VideoActivity video = openCamera();
        // The CameraStandIn reports the width it is streaming; 256 is the default quality.
        assertEquals(256, standIn.getStreamWidth(DOOR));

        video.qualityTv.performClick();
        // The quality dialog is the newest dialog shown, so getLatestDialog returns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.hd_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(video.getString(R.string.global_resolution_hd_unit), video.qualityTv.getText().toString());
        // A width of 320 shows the reopened stream has reached the decoder. The loading view must
        // also be gone again.
        waitFor("the HD stream", () -> decoder().getWidth() == 320 && video().loadingView.getVisibility() == View.GONE);
        assertEquals(240, decoder().getHeight());
        // Quality 1 is stored for this camera's lid; reopening the screen below reads it back.
        assertEquals(1, VideoQualityPrefs.getQuality(video, device.getLid()));

        leave();
        // Reopening only after the old stream stops means the 320 checked below comes from the new
        // session.
        waitFor("the stream to stop", () -> standIn.getStreamWidth(DOOR) == 0);
        video = openCamera();
        assertEquals(video.getString(R.string.global_resolution_hd_unit), video.qualityTv.getText().toString());
        assertEquals(320, standIn.getStreamWidth(DOOR));
    }

    @Test
    public void soundPlaysWhenUnmutedAndTalkSendsTheMicrophone() throws Exception {
        final VideoActivity video = openCamera();
        video.muteBtn.performClick();
        // 8000 bytes is 4000 samples of 16 bits. A sine's RMS is its amplitude over √2, 8000 /
        // 1.414 ≈ 5657; the window allows for codec error.
        waitFor("the camera's sound", () -> played().length >= 8000);
        // the stand-in's 440 Hz tone at amplitude 8000: RMS about 5660
        double rms = rms(played(), 0);
        assertTrue("rms " + rms, rms > 5000 && rms < 6300);
        video.muteBtn.performClick();
        // The first sleep lets writes already under way finish. Two reads half a second apart that
        // give the same length show that nothing reaches the speaker once muted.
        Thread.sleep(500);
        int muted = played().length;
        Thread.sleep(500);
        assertEquals(muted, played().length);

        // a 1 kHz tone at amplitude 10000 from the microphone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes little-endian 16-bit samples, low byte first. A trailing odd byte is left
                // as it was.
                for (int i = 0; i + 1 < size; i += 2) {
                    // sample keeps counting across calls, so the phase carries on between reads.
                    // 1000 Hz at 8000 samples a second is 8 samples per cycle.
                    short s = (short) (10000 * Math.sin(2 * Math.PI * 1000 * sample++ / 8000));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // 16 bytes is 8 samples, one millisecond at 8000 Hz. Sleeping size / 16 ms paces
                // reads at real time, for example 320 bytes every 20 ms.
                sleep(size / 16);
                return size;
            }
        });
        // Talk follows the finger: ACTION_DOWN starts it, and the ACTION_UP below ends it.
        video.talkBtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the UI updates posted by the touch, so the flag's visibility can be checked.
        idle();
        assertEquals(View.VISIBLE, video.talkFlgRl.getVisibility());
        // G.711 is one byte per sample, so 1600 bytes is 0.2 s at 8000 Hz. The clip level must
        // also have risen above 0.
        waitFor("the talk audio and its level",
                () -> standIn.getTalkAudio(DOOR).length >= 1600 && video.micClipImg.getDrawable().getLevel() > 0);
        video.talkBtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals(View.GONE, video.talkFlgRl.getVisibility());
        assertEquals(0, video.micClipImg.getDrawable().getLevel());
        byte[] talk = standIn.getTalkAudio(DOOR);
        // Each encoded byte decodes to one 16-bit sample, so the PCM buffer is twice the length.
        byte[] pcm = new byte[talk.length * 2];
        G711.decode(talk, talk.length, pcm);
        // Starts 320 bytes in, 160 samples. The expected RMS is 10000 / √2 ≈ 7071.
        rms = rms(pcm, 320);
        assertTrue("rms " + rms, rms > 6500 && rms < 7700);
    }

    @Test
    public void captureSavesThePictureAndLeavingSavesTheThumbnail() throws Exception {
        VideoActivity video = openCamera();
        video.captureBtn.performClick();
        assertEquals(video.getString(R.string.hw_device_record_cut_out_screen_succeed), ShadowToast.getTextOfLatestToast());
        // Exactly one file shows that one capture wrote one picture.
        File[] photos = MediaFiles.getPhotoDir(video).listFiles();
        assertEquals(1, photos.length);
        Bitmap photo = UiUtil.decodeBitmap(photos[0].getPath());
        assertEquals(256, photo.getWidth());
        assertEquals(192, photo.getHeight());
        // Each of the four bars is 64 px wide in 256, so x 16 is in red and x 160 in blue
        // (128–191). y 40 is inside the top two thirds, 128 rows of 192.
        assertColor(Color.RED, photo.getPixel(16, 40));
        assertColor(Color.BLUE, photo.getPixel(160, 40));

        leave();
        // Back on the device list, row 0's thumbnail is the frame saved on leaving, at the
        // stream's 256 width.
        ListView list = (ListView) main.findViewById(R.id.device_lv);
        View row = list.getAdapter().getView(0, null, list);
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail_iv)).getDrawable();
        assertEquals(256, thumbnail.getBitmap().getWidth());
        assertColor(Color.RED, thumbnail.getBitmap().getPixel(16, 40));
    }

    @Test
    public void recordWritesAnMp4FromAnIFrame() throws Exception {
        final VideoActivity video = openCamera();
        video.recordBtn.performClick();
        assertEquals(View.VISIBLE, video.recordFlagLl.getVisibility());
        // mm:ss has a fixed width, so comparing the text matches comparing the times: "00:03" and
        // later pass.
        waitFor("3 s of recording", () -> video.recordTimeTv.getText().toString().compareTo("00:03") >= 0);
        video.recordBtn.performClick();
        assertEquals(View.GONE, video.recordFlagLl.getVisibility());
        assertEquals(video.getString(R.string.hw_device_record_video_finish), ShadowToast.getTextOfLatestToast());

        File[] videos = MediaFiles.getVideoDir(video).listFiles();
        assertEquals(1, videos.length);
        // Reads the recorded file back with jcodec to check its track metadata and frames.
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(videos[0])).getVideoTrack();
        DemuxerTrackMeta meta = track.getMeta();
        assertEquals(256, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(192, meta.getVideoCodecMeta().getSize().getHeight());
        // 15 fps for 3 s, less what the decoding thread fell behind
        assertTrue("frames " + meta.getTotalFrames(), meta.getTotalFrames() >= 25 && meta.getTotalFrames() <= 60);
        assertTrue("duration " + meta.getTotalDuration(), meta.getTotalDuration() >= 2.5);
        Packet first = track.nextFrame();
        // A key frame first lets the file decode from its start. The decode below, using only the
        // codec private data, confirms this.
        assertTrue(first.isKeyFrame());
        Picture picture = H264Decoder.createH264DecoderFromCodecPrivate(meta.getCodecPrivate())
                .decodeFrame(first.getData(), Picture.create(256, 192, ColorSpace.YUV420J).getData());
        assertEquals(256, picture.getWidth());
        // Counting packets to the end checks that the metadata's frame count matches the frames
        // actually stored.
        int frames = 1;
        while (track.nextFrame() != null) {
            frames++;
        }
        assertEquals(meta.getTotalFrames(), frames);
    }

    @Test
    public void flipLedLightAndSlidersAreKeptByTheCamera() throws Exception {
        VideoActivity video = openCamera();
        // stand-in defaults: LED on, light off, brightness and saturation 32
        waitForShown(32, 32);
        assertIcon(R.mipmap.video_icon_led_pressed, video.ledBtn);
        assertIcon(R.mipmap.video_icon_light, video.lightBtn);

        // Each control is pressed once: both flips on, LED on→off, light off→on.
        video.VFlipBtn.performClick();
        video.HFlipBtn.performClick();
        video.ledBtn.performClick();
        video.lightBtn.performClick();
        idle();
        assertIcon(R.mipmap.video_icon_led, video.ledBtn);
        assertIcon(R.mipmap.video_icon_light_pressed, video.lightBtn);
        video.brightnessBtn.performClick();
        assertEquals(View.VISIBLE, video.brightnessSeekbarRl.getVisibility());
        slide(video.brightnessSeekBar, 50);
        video.saturatedBtn.performClick();
        // Opening saturation hides the brightness slider, so only one of the two sliders shows at
        // a time.
        assertEquals(View.GONE, video.brightnessSeekbarRl.getVisibility());
        slide(video.saturatedSeekBar, 20);
        waitFor("the camera to keep the settings", () -> {
            JsonObject settings = standIn.getSettings(DOOR);
            JsonObject picture = settings.getAsJsonObject("video");
            JsonObject dev = settings.getAsJsonObject("dev");
            // JsonObject.get returns null for a missing key, so vflip and hflip are checked before
            // getAsInt.
            return picture.get("vflip") != null && picture.get("hflip") != null
                    && picture.get("vflip").getAsInt() == 1 && picture.get("hflip").getAsInt() == 1
                    && picture.get("brightness").getAsInt() == 50 && picture.get("saturation").getAsInt() == 20
                    && dev.get("ledstatus").getAsString().equals("0") && dev.get("lightstatus").getAsString().equals("1");
        });
        // Contrast was not touched and stays at the default 32. Only the moved sliders' values
        // change.
        assertEquals(32, standIn.getSettings(DOOR).getAsJsonObject("video").get("contrast").getAsInt());

        leave();
        video = openCamera();
        // The new screen shows 50 and 20 read back from the camera, not left over from the old
        // screen.
        waitForShown(50, 20);
        assertIcon(R.mipmap.video_icon_led, video.ledBtn);
        assertIcon(R.mipmap.video_icon_light_pressed, video.lightBtn);
    }

    @Test
    public void sdFilePlaysWithTimeAndProgressUntilLeft() throws Exception {
        JsonObject listed = standIn.getSettings(DOOR).getAsJsonArray("files").get(0).getAsJsonObject();
        VideoFile file = new Gson().fromJson(listed, VideoFile.class);
        // as the Videos tab starts it
        Intent intent = new Intent(main, VideoActivity.class);
        // The extras the Videos tab passes: the file's path, a start position of 0 and its size.
        intent.putExtra("sdfile", file.getPath());
        intent.putExtra("position", 0);
        intent.putExtra("size", file.getSize());
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        final VideoActivity video = controller.get();
        assertEquals(View.VISIBLE, video.playbackSeekBarRl.getVisibility());
        // The seek bar counts bytes: its max is the file's size.
        assertEquals(file.getSize(), video.playbackSeekBar.getMax());
        waitFor("2 s of the file", () -> video.playTimeTv.getText().toString().compareTo("00:02") >= 0);
        // The file was recorded at 320 wide, unlike the live default of 256.
        assertEquals(320, decoder().getWidth());
        assertTrue(video.playbackSeekBar.getProgress() > 0);
        // the file's length: its size at the stream's byte rate, more than a minute here
        assertTrue(video.allTimeTv.getText().toString(), video.allTimeTv.getText().toString().compareTo("01:00") > 0);

        // left and come back to: the time and progress move on again
        controller.pause().resume();
        // Taken after resume; the wait needs both the progress and the shown time to move past
        // these.
        String shown = video.playTimeTv.getText().toString();
        int progress = video.playbackSeekBar.getProgress();
        waitFor("the time and progress to move on", () -> video.playbackSeekBar.getProgress() > progress
                && !shown.equals(video.playTimeTv.getText().toString()));

        leave();
        waitFor("the playback to stop", () -> standIn.getStreamWidth(DOOR) == 0);
        // The flag is false once the reader thread has ended after leaving.
        assertFalse(device.isRunningStreamReadThread);
    }

    /** Taps the camera in the device list and starts the screen it asks for; waits for the first frame. */
    private VideoActivity openCamera() throws InterruptedException {
        ListView list = (ListView) main.findViewById(R.id.device_lv);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // getNextStartedActivity consumes the intent, so each call needs its own tap.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps any extras the list put on it.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        waitFor("the first frame", () -> video().loadingView.getVisibility() == View.GONE);
        return video();
    }

    private VideoActivity video() {
        return controller.get();
    }

    private void leave() {
        // Runs the full lifecycle down to destroy; idle then runs what the teardown posted.
        controller.pause().stop().destroy();
        idle();
    }

    private int streamReaders() {
        int readers = 0;
        // Counts live ReadDataStreamThread threads whose synthetic this$0 field, the outer
        // instance, is this test's device.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("ReadDataStreamThread")
                    && ReflectionHelpers.getField(thread, "this$0") == device) {
                readers++;
            }
        }
        return readers;
    }

    private H264Decode decoder() {
        // Reads the Device's private decode field by reflection, so the test can check the decoded
        // frame size.
        return ReflectionHelpers.getField(device, "decode");
    }

    /** Waits until the screen shows the camera's device info (LED and light) and these slider values. */
    private void waitForShown(final int brightness, final int saturation) throws InterruptedException {
        // LED and light become visible only with the device info, and the sliders must already
        // show the given values.
        waitFor("the device and video info", () -> video().ledBtn.getVisibility() == View.VISIBLE
                && video().lightBtn.getVisibility() == View.VISIBLE
                && video().brightnessSeekBar.getProgress() == brightness
                && video().saturatedSeekBar.getProgress() == saturation);
    }

    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // Fires the listener's end-of-drag call, as lifting a finger would, since setProgress
        // alone does not.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void assertIcon(int mipmap, ImageView view) {
        // Compares the resource the current drawable was created from, not its pixels.
        assertEquals(mipmap, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private byte[] played() {
        synchronized (played) {
            // Copies under the lock, so a concurrent write cannot be seen half done.
            return played.toByteArray();
        }
    }

    /** RMS of 16-bit little-endian PCM, from a byte offset. */
    private static double rms(byte[] pcm, int from) {
        // n counts samples. An empty or one-byte range gives 0/0 = NaN, which fails every range
        // assertion.
        double sum = 0;
        int n = 0;
        for (int i = from; i + 1 < pcm.length; i += 2, n++) {
            // Masks the low byte to unsigned and keeps the high byte's sign: bytes 0x10, 0xFF give
            // 0xFF10 = -240.
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / n);
    }

    private static void assertColor(int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            // Each channel may differ by up to 60 of 255 to allow for YUV conversion and scaling.
            // (250, 10, 10) still counts as red.
            if (Math.abs(e[i] - a[i]) > 60) {
                fail(String.format("expected #%06x, got #%06x", expected & 0xffffff, actual & 0xffffff));
            }
        }
    }

    private static Bitmap screenshot(VideoActivity video, String name) throws Exception {
        View decor = video.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Written relative to the working directory; FileOutputStream throws if target does not
        // exist.
        FileOutputStream out = new FileOutputStream(new File("target", name));
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return shot;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screens.waitFor for up to 15 s, the main looper's clock keeping pace with real time. */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Checks the condition every 50 ms.
        Screens.waitFor(what, 15000, 50, true, cond);
    }
}

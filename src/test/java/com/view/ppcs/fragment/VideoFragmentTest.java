package com.view.ppcs.fragment;

import static com.view.ppcs.fragment.TabTestSupport.idle;
import static com.view.ppcs.fragment.TabTestSupport.latestDialog;
import static com.view.ppcs.fragment.TabTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.SdDownload;
import com.view.ppcs.support.DownloadHelper;
import com.view.ppcs.support.MediaFiles;
import com.view.ppcs.support.UiUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The Videos tab against the camera stand-in: the SD list of the first online camera, its pages,
 * pull to refresh, the camera picker.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    /**
     * Served with the password "door-pwd" in the tests that call serve; its default card holds
     * three 6 MiB files.
     */
    private static final String DOOR = "AHCC-100001-ABCDE";
    /**
     * Stored in some tests but never served, so its connect fails and the app counts it offline.
     */
    private static final String GONE = "AHCC-100009-ZZZZZ";

    private final TabTestSupport app = new TabTestSupport();

    @After
    public void tearDown() {
        app.stop();
        // the next test's app makes its own download helper, on its own database
        ReflectionHelpers.setStaticField(DownloadHelper.class, "instance", null);
    }

    /**
     * GONE is stored before DOOR, so DOOR is the first online camera without being the first
     * stored one.
     */
    @Test
    public void listsFirstOnlineCameraPageByPage() throws Exception {
        app.storeCameras(GONE, "Gone", "gone-pwd", DOOR, "Door", "door-pwd");
        app.serve(DOOR, "door-pwd");
        // Gives DOOR 25 files ten minutes apart instead of the default three; the first page is
        // expected to hold 20 of them.
        app.standIn.setSdFiles(DOOR, 25, 6 * 1024 * 1024);
        app.startApp();
        app.waitForCameras();

        app.showTab(R.id.tab_video);
        final ListView list = (ListView) app.activity.findViewById(R.id.video_lv);
        waitForRows(list, 20);
        assertEquals("Door(" + DeviceUtil.didToLid(DOOR) + ")", label());
        View row = list.getChildAt(0);
        assertEquals("20250601_080000.mp4", text(row, R.id.name_tv));
        // 6 * 1024 * 1024 bytes is shown as "6.00MB".
        assertEquals("6.00MB", text(row, R.id.size_tv));
        assertEquals(app.activity.getString(R.string.lu_download_state_not_download), text(row, R.id.state_tv));

        // scrolled to the end while the camera holds more: page 2
        list.smoothScrollToPosition(19);
        // Moves the looper clock two seconds ahead so the scroll can reach the last row and ask
        // for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForRows(list, 25);
        // Row 24 is 08:00 plus 24 × 10 minutes, that is 240 minutes, which gives 12:00:00.
        assertEquals("20250601_120000.mp4", ((VideoFile) list.getAdapter().getItem(24)).getName());

        // back at the top, pull to refresh: page 1 again
        list.setSelection(0);
        // Runs the selection change before the pull, so the list is at its top when the pull
        // starts.
        idle();
        pull(app.activity.findViewById(R.id.swipe_refresh_layout));
        waitForRows(list, 20);

        // the picker: the offline camera gives its tip
        app.clickFilter(list.getRootView());
        // The picker rows follow the order of DeviceManger.deviceList, so GONE's row is its index
        // there.
        int gone = DeviceManger.deviceList.indexOf(DeviceManger.getDevice(GONE));
        TabTestSupport.pickRow(latestDialog(), R.id.device_sel_lv, gone);
        // The offline tip is a new dialog, so latestDialog() now returns it and no longer the
        // picker.
        TextView tip = (TextView) latestDialog().findViewById(android.R.id.message);
        assertEquals(app.activity.getString(R.string.device_offline_tip), tip.getText().toString());
        // the door camera stays picked: its next page still comes
        list.smoothScrollToPosition(19);
        // Twenty rows after the refresh; reaching 25 again shows that DOOR is still the camera
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForRows(list, 25);
    }

    @Test
    public void saysWhenNoCameraIsAdded() throws Exception {
        // With no triples, storeCameras only clears the devices and adds none.
        app.storeCameras();
        app.startApp();
        app.showTab(R.id.tab_video);
        assertEquals(app.activity.getString(R.string.file_device_nodevice), label());
        // pulling to refresh has nothing to ask
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.activity.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        // With no camera the pull must not leave the spinner running.
        assertFalse(swipe.isRefreshing());
        assertEquals(app.activity.getString(R.string.file_device_nodevice), label());
    }

    @Test
    public void aWaitCancelledWithBackLeavesTheNextScreenItsOwn() throws Exception {
        // GONE alone is stored and it is not served, so the tab waits with a progress dialog for a
        // camera that never comes.
        app.storeCameras(GONE, "Gone", "gone-pwd");
        app.startApp();
        app.waitForCameras();
        app.showTab(R.id.tab_video);
        // Back cancels the wait; the next screen's wait is its own
        latestDialog().onBackPressed();
        idle();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        UiUtil.showProgress(about, about.getString(R.string.wait));
        // The new progress dialog's context wraps AboutActivity and not the MainActivity whose
        // wait was cancelled.
        assertSame(about, ((ContextWrapper) latestDialog().getContext()).getBaseContext());
        UiUtil.dismissProgress();
    }

    @Test
    public void failsAfterFiveSecondsWhenNoCameraIsOnline() throws Exception {
        app.storeCameras(GONE, "Gone", "gone-pwd");
        app.startApp();
        app.waitForCameras();
        app.showTab(R.id.tab_video);
        // The label shows "name(LID)" until the tab gives up.
        assertFailureAfterFiveSeconds("Gone(" + DeviceUtil.didToLid(GONE) + ")");
    }

    @Test
    public void failsAfterFiveSecondsWhenTheCameraRefusesTheList() throws Exception {
        // a wrong password still counts as online (state 0); the camera answers the list request
        // with result -1 and no file list
        showDoorVideos("old-pwd");
        Thread.sleep(1000);
        idle();
        assertFailureAfterFiveSeconds("Door(" + DeviceUtil.didToLid(DOOR) + ")");
    }

    @Test
    public void downloadsOneQueuesTheNextAndCancelsIt() throws Exception {
        final ListView list = showDoorVideos("door-pwd");
        waitForRows(list, 3);

        fileMenu(list, 0).findViewById(R.id.download_btn).performClick();
        // The second download is asked for while the first still runs, so it is queued and shows
        // the wait state.
        fileMenu(list, 1).findViewById(R.id.download_btn).performClick();
        idle();
        assertEquals(app.activity.getString(R.string.lu_download_state_wait), text(list.getChildAt(1), R.id.state_tv));

        final String downloaded = app.activity.getString(R.string.lu_download_state_downloaded);
        // Row 0 is still child 0 because the list has not scrolled.
        waitFor("the first file is downloaded", () -> downloaded.equals(text(list.getChildAt(0), R.id.state_tv)));
        File first = localCopy("20250601_080000.mp4");
        assertArrayEquals(SdDownload.fileBytes("/mnt/sd/record/20250601_080000.mp4", 6 * 1024 * 1024),
                Files.readAllBytes(first.toPath()));
        // Checks the state that FileStateDB holds for the finished file under its name.
        assertEquals(-1000, new FileStateDB(app.activity).getFileState("20250601_080000.mp4"));

        // the queued one runs now: cancelled midway, its partial file goes
        final ProgressBar progress = (ProgressBar) list.getChildAt(1).findViewById(R.id.state_progress);
        // A progress above 0 shows that the queued transfer has started and that its partial file
        // exists.
        waitFor("the second file is coming", () -> progress.getProgress() > 0);
        File second = localCopy("20250601_081000.mp4");
        assertTrue(second.exists());
        Dialog menu = fileMenu(list, 1);
        TextView cancel = (TextView) menu.findViewById(R.id.download_btn);
        // While its file is coming, the menu's download button offers a cancel instead.
        assertEquals(app.activity.getString(R.string.liveview_cancel_download), cancel.getText().toString());
        cancel.performClick();
        idle();
        // The cancel removes the partial file and resets the row.
        assertFalse(second.exists());
        assertEquals(app.activity.getString(R.string.lu_download_state_not_download),
                text(list.getChildAt(1), R.id.state_tv));

        // the downloaded file plays from the phone in the system viewer
        fileMenu(list, 0).findViewById(R.id.play_btn).performClick();
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(first), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void aFileThatCannotBeSavedIsSkippedAndLeavingAfterTheLastKeepsIt() throws Exception {
        final ListView list = showDoorVideos("door-pwd");
        waitForRows(list, 3);
        // a folder holds the first file's name, so the file cannot be made
        assertTrue(localCopy("20250601_080000.mp4").mkdirs());
        fileMenu(list, 0).findViewById(R.id.download_btn).performClick();
        fileMenu(list, 1).findViewById(R.id.download_btn).performClick();
        final String downloaded = app.activity.getString(R.string.lu_download_state_downloaded);
        // The second file still comes, so the first one's failure does not block the queue.
        waitFor("the second file is downloaded", () -> downloaded.equals(text(list.getChildAt(1), R.id.state_tv)));
        assertEquals(app.activity.getString(R.string.lu_download_state_not_download),
                text(list.getChildAt(0), R.id.state_tv));

        // a cancel after the last download has come deletes nothing
        DownloadHelper.getInstance().cancelAll();
        idle();
        assertTrue(localCopy("20250601_081000.mp4").exists());
        assertEquals(downloaded, text(list.getChildAt(1), R.id.state_tv));
    }

    @Test
    public void playsFromTheCardAndDeletes() throws Exception {
        final ListView list = showDoorVideos("door-pwd");
        waitForRows(list, 3);

        // A file that is not downloaded plays from the card: VideoActivity gets the SD path, the
        // start position and the size in bytes.
        fileMenu(list, 1).findViewById(R.id.play_btn).performClick();
        Intent play = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/mnt/sd/record/20250601_081000.mp4", play.getStringExtra("sdfile"));
        assertEquals(0, play.getIntExtra("position", -1));
        assertEquals(6 * 1024 * 1024, play.getIntExtra("size", 0));

        fileMenu(list, 1).findViewById(R.id.delete_btn).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The row is removed at once, while the camera's delete is checked by polling below.
        assertEquals(2, list.getAdapter().getCount());
        waitFor("the camera drops the file", () -> app.standIn.getSettings(DOOR).getAsJsonArray("files").size() == 2);
        assertFalse(app.standIn.getSettings(DOOR).toString().contains("20250601_081000.mp4"));
    }

    /** Starts the app with the door camera served and stored with the password; shows the Videos tab. */
    private ListView showDoorVideos(String storedPassword) throws Exception {
        app.storeCameras(DOOR, "Door", storedPassword);
        app.serve(DOOR, "door-pwd");
        app.startApp();
        app.waitForCameras();
        app.showTab(R.id.tab_video);
        return (ListView) app.activity.findViewById(R.id.video_lv);
    }

    /**
     * device_tv shows the chosen camera as "name(LID)", or the no-camera or failure text.
     */
    private String label() {
        return ((TextView) app.activity.findViewById(R.id.device_tv)).getText().toString();
    }

    private void assertFailureAfterFiveSeconds(String camera) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 4900 ms on the looper clock is not yet enough for the failure text.
        looper.idleFor(Duration.ofMillis(4900));
        assertEquals(camera, label());
        // The extra 100 ms brings the total to 5000 ms, when the label switches to
        // file_device_fail formatted with the camera.
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(app.activity.getString(R.string.file_device_fail, camera), label());
    }

    /** Taps the row and returns the file menu it opens. */
    private static Dialog fileMenu(ListView list, int position) {
        // getChildAt counts from the first visible row, so the adapter position is made relative
        // to it; the position is passed as both position and id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
        return latestDialog();
    }

    private File localCopy(String name) {
        return new File(MediaFiles.getVideoDir(app.activity), DeviceUtil.didToLid(DOOR) + "-" + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForRows(final ListView list, final int count) throws InterruptedException {
        // Waits for this exact count, so a page that loads too many rows also fails the wait.
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
    }

    /** A finger dragging the view down by half the screen. */
    private static void pull(View view) throws Exception {
        // All events share one down time; each move comes 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 40 px each take the finger from y 10 to y 410, a drag of 400 px.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 410, 0));
        // Robolectric draws no frames, so the spinner's animation does not end by itself: end it
        // as its last frame would, which starts the refresh
        ViewGroup layout = (ViewGroup) view;
        // The spinner is whichever of the first two children carries an animation after the drag.
        View spinner = layout.getChildAt(0).getAnimation() != null ? layout.getChildAt(0) : layout.getChildAt(1);
        // View.onAnimationEnd is protected, so it is called by reflection.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        onAnimationEnd.invoke(spinner);
        idle();
    }
}

/*
 * Fills the app's photo and video folders with files named and dated as the app saves them, opens
 * the Photos tab through TabTestSupport, and checks the tab through its filename label, thumbnail
 * strip and pager. Tapping a thumbnail selects the matching pager page and sets the label, so
 * namesByThumbnail reads the displayed order and page finds the selected page by its tag. The
 * steps build on one another: the delete leaves three files, and the filter and the later capture
 * are checked against that set.
 */
package com.view.ppcs.fragment;

import static com.view.ppcs.fragment.TabTestSupport.idle;
import static com.view.ppcs.fragment.TabTestSupport.latestDialog;
import static com.view.ppcs.fragment.TabTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.support.MediaFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The Photos tab over the app's photo and video folders: newest first, thumbnails, the camera
 * filter, the long-press menu and the video viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String YARD = "AHCC-100002-FGHIJ";

    private final TabTestSupport app = new TabTestSupport();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void listsNewestFirstFiltersByCameraDeletesAndShares() throws Exception {
        app.storeCameras(DOOR, "Door", "door-pwd", YARD, "Yard", "yard-pwd");
        Context context = RuntimeEnvironment.getApplication();
        File photos = MediaFiles.getPhotoDir(context);
        File videos = MediaFiles.getVideoDir(context);
        String door = DeviceUtil.didToLid(DOOR);
        // named as the app names them: captures and recordings <lid>-<time>, downloads <lid>-<card name>
        File doorPhoto = save(photos, door + "-20250601080000.jpg", 1);
        File download = save(videos, door + "-20250601_080000.mp4", 2);
        File yardPhoto = save(photos, DeviceUtil.didToLid(YARD) + "-20250601090000.jpg", 3);
        File recording = save(videos, door + "-20250601100000.mp4", 4);
        // The download's state is stored under its card name, without the LID prefix; deleting the
        // file must drop that state so that getFileState returns -1.
        new FileStateDB(context).addFile("20250601_080000.mp4", -1000);

        app.startApp();
        app.showTab(R.id.tab_photo);
        final RecyclerView strip = (RecyclerView) app.activity.findViewById(R.id.rey_view);
        ViewPager pager = (ViewPager) app.activity.findViewById(R.id.view_pager_photo);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(recording.getName(), yardPhoto.getName(), download.getName(), doorPhoto.getName()),
                namesByThumbnail(strip));
        // Thumbnails load asynchronously; width 96 matches the image that save writes, so a bitmap
        // of that width is the decoded photo.
        waitFor("the image loader shows the yard photo's thumbnail", () -> {
            Drawable shown = ((ImageView) strip.getChildAt(1).findViewById(R.id.photo_img)).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 96;
        });

        // a video's page opens the system viewer
        thumbnail(strip, 0).performClick();
        page(pager, 0).performClick();
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(recording), viewer.getData());
        assertEquals("video/*", viewer.getType());

        // long press, share: the chooser with the file and its type
        thumbnail(strip, 1).performClick();
        page(pager, 1).performLongClick();
        latestDialog().findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(yardPhoto), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // long press, delete the downloaded video: the file and its download state go
        thumbnail(strip, 2).performClick();
        page(pager, 2).performLongClick();
        latestDialog().findViewById(R.id.delete_btn).performClick();
        idle();
        assertFalse(download.exists());
        assertEquals(-1, new FileStateDB(context).getFileState("20250601_080000.mp4"));
        assertEquals(Arrays.asList(recording.getName(), yardPhoto.getName(), doorPhoto.getName()), namesByThumbnail(strip));

        // the filter: one camera by its lid, then all again
        View root = strip.getRootView();
        app.clickFilter(root);
        // In the filter dialog, row 0 is all cameras and row 1 + i is the camera at index i of
        // DeviceManger.deviceList.
        int yard = DeviceManger.deviceList.indexOf(DeviceManger.getDevice(YARD));
        TabTestSupport.pickRow(latestDialog(), R.id.device_sel_lv, 1 + yard);
        assertEquals(Arrays.asList(yardPhoto.getName()), namesByThumbnail(strip));
        app.clickFilter(root);
        TabTestSupport.pickRow(latestDialog(), R.id.device_sel_lv, 0);
        // With all cameras shown again, the three files left after the delete remain.
        assertEquals(3, pager.getAdapter().getCount());

        // a capture made while another tab is shown is there when the tab comes back
        File capture = save(photos, door + "-20250601110000.jpg", 5);
        app.showTab(R.id.tab_device);
        app.showTab(R.id.tab_photo);
        assertEquals(Arrays.asList(capture.getName(), recording.getName(), yardPhoto.getName(), doorPhoto.getName()),
                namesByThumbnail(strip));
    }

    /** A file as the camera screens save it, n minutes after the first one. */
    private static File save(File dir, String name, int n) throws Exception {
        // mkdirs runs first, since the folders may not exist in a fresh test environment.
        dir.mkdirs();
        File file = new File(dir, name);
        if (name.endsWith(".jpg")) {
            // A real 96 by 72 JPEG, so the image loader has something to decode into a bitmap.
            ImageIO.write(new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            FileOutputStream out = new FileOutputStream(file);
            // Videos get only these eight bytes; the test lists, views and deletes them but never
            // plays them.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            out.close();
        }
        // Sets the modification times that the expected orders rest on, n minutes after the base.
        file.setLastModified(1748764800000L + n * 60000L);
        return file;
    }

    private static View thumbnail(RecyclerView strip, int position) {
        // getChildAt treats the strip's child index as the adapter position, which holds while
        // every thumbnail is laid out.
        return strip.getChildAt(position).findViewById(R.id.photo_img);
    }

    /** The names the label shows as each thumbnail is tapped in turn. */
    private List<String> namesByThumbnail(RecyclerView strip) {
        // Idles first so that pending adapter changes show before the strip is read.
        idle();
        List<String> names = new ArrayList<String>();
        TextView label = (TextView) app.activity.findViewById(R.id.filename_tv);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // Each tap also selects that pager page, so the loop leaves the last thumbnail
            // selected.
            thumbnail(strip, i).performClick();
            names.add(label.getText().toString());
        }
        return names;
    }

    /** The pager's page for a position (its tag). */
    private static View page(ViewPager pager, int position) {
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages carry their position as an Integer tag, and equals also copes with a child
            // that has no tag.
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        // The ViewPager keeps only the pages near the selected one, which is why callers tap the
        // matching thumbnail first.
        throw new AssertionError("no page " + position);
    }
}

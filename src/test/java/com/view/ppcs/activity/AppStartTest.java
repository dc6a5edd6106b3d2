/*
 * Launches the app as Android would, from the package's launch intent, against camera and push
 * servers started on loopback. It then polls the launcher activity's device list until each row's
 * id text maps to the expected status text, or until 15 s pass. It prints the tabs and rows and
 * writes a screenshot under target before asserting, so the printout and image exist even when the
 * assertions fail. The start.stored system property stores two more devices, and their expected
 * statuses, before launch.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;
import com.view.ppcs.standin.PushServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: the app as Android launches it (AppApplication from the manifest, then the launcher
 * activity), with the camera and push server stand-ins on loopback. Prints what the device list shows and writes
 * target/app-start.png. With -Dstart.stored=true cameras are stored first instead: one with a
 * wrong password, one whose id nothing serves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    private static final String FRONT = "AHCC-200001-FRONT";
    private static final String GARDEN = "BHCC-200002-GRDEN";
    private static final String ATTIC = "AHCC-200003-ATTIC";
    private static final String SHED = "AHCC-299999-SHEDX";

    private CameraStandIn standIn;
    private PushServerStandIn pushServer;

    @After
    public void tearDown() {
        Screens.stop(standIn);
        if (pushServer != null) {
            pushServer.stop();
        }
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property and is false unless it is set to "true".
        boolean stored = Boolean.getBoolean("start.stored");
        // Clears device statics left by an earlier test in the sandbox before anything is stored.
        Screens.forgetDevices();
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> expected = new LinkedHashMap<String, String>();
        Map<String, String> cameras = new LinkedHashMap<String, String>();
        // not stored: the LAN search adds them with the default password they still have
        cameras.put(FRONT, "123456");
        cameras.put(GARDEN, "123456");
        // Rows are keyed by the lid derived from each DID; Map.equals ignores the insertion order.
        expected.put(DeviceUtil.didToLid(FRONT), app.getString(R.string.global_online));
        expected.put(DeviceUtil.didToLid(GARDEN), app.getString(R.string.global_online));
        if (stored) {
            // ATTIC is served with one password but stored with another, and SHED is stored but
            // served by nothing.
            cameras.put(ATTIC, "attic-pwd");
            DeviceDB.getInstance(app).addDevice(ATTIC, "Attic", "wrong-pwd", DeviceUtil.didToLid(ATTIC));
            DeviceDB.getInstance(app).addDevice(SHED, "Shed", "123456", DeviceUtil.didToLid(SHED));
            expected.put(DeviceUtil.didToLid(ATTIC), app.getString(R.string.device_password_error_tip));
            expected.put(DeviceUtil.didToLid(SHED), app.getString(R.string.global_offline));
        }
        pushServer = PushServerStandIn.start(PushServerStandIn.DEFAULT_HTTP_PORT, PushServerStandIn.DEFAULT_DPS_PORT);
        standIn = CameraStandIn.start(CameraStandIn.DEFAULT_PORT, CameraStandIn.DEFAULT_LAN_PORT, cameras);
        System.out.println("Camera stand-in on 127.0.0.1:" + standIn.getPort() + " (LAN search UDP "
                + standIn.getLanPort() + ") serves " + cameras.keySet());

        // The launcher class comes from the manifest's launch intent and is only checked to be
        // MainActivity at the end.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.device_lv);

        Map<String, String> shown = rowsShown(list);
        // A mismatch that remains at the deadline fails only at the final assertEquals, after the
        // printout and screenshot.
        long deadline = System.currentTimeMillis() + 15000;
        while (!shown.equals(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shown = rowsShown(list);
        }

        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_group);
        StringBuilder tabNames = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabNames.append(i == 0 ? "" : ", ").append(((TextView) tabs.getChildAt(i)).getText());
        }
        System.out.println(activity.getClass().getSimpleName() + " tabs: " + tabNames);
        System.out.println("Device list:");
        // getChildAt covers only the rows the list has laid out, the same rows rowsShown compares.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.name_tv) + " | " + text(row, R.id.id_tv) + " | "
                    + text(row, R.id.status_tv));
        }
        File png = new File("target", stored ? "app-start-stored.png" : "app-start.png");
        screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertTrue(activity instanceof MainActivity);
        assertEquals(5, tabs.getChildCount());
        assertEquals(expected, shown);
    }

    /** Id text to status text of each row the list view draws, after the UI caught up. */
    private static Map<String, String> rowsShown(ListView list) {
        // Moves the main looper's clock on by 100 ms so posted status updates run before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(text(list.getChildAt(i), R.id.id_tv), text(list.getChildAt(i), R.id.status_tv));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}

package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device list's own jobs, read from the rows it draws: the password dialog mends a refused
 * login; a camera nothing serves shows offline and sorts last; pull to refresh reconnects every
 * camera and searches the LAN again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private static final String PORCH = "AHCC-300001-PORCH";
    private static final String CELLAR = "AHCC-300002-CELLR";
    private static final String GATE = "BHCC-300003-GATEX";

    private CameraStandIn standIn;
    private DeviceDB db;
    private ListView list;
    private SwipeRefreshLayout swipeRefresh;
    private String online;
    private String offline;
    private String wrongPassword;

    @Before
    public void setUp() throws Exception {
        Screens.forgetDevices();
        db = DeviceDB.getInstance(RuntimeEnvironment.getApplication());
        // Only the porch camera is served from the start. Cellar and Gate answer only after
        // putCamera.
        standIn = Screens.startStandIn(true, PORCH, "porch-pwd");
        online = RuntimeEnvironment.getApplication().getString(R.string.global_online);
        offline = RuntimeEnvironment.getApplication().getString(R.string.global_offline);
        wrongPassword = RuntimeEnvironment.getApplication().getString(R.string.device_password_error_tip);
    }

    @After
    public void tearDown() {
        Screens.stop(standIn);
    }

    @Test
    public void passwordDialogSavesTheNewPasswordAndTheCameraComesOnline() throws Exception {
        db.addDevice(PORCH, "Porch", "old-pwd", DeviceUtil.didToLid(PORCH));
        startApp();
        waitForRows(row(PORCH, wrongPassword));

        // The porch camera is the only stored camera, so it is row 0.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password_et)).setText("porch-pwd");
        dialog.findViewById(R.id.ok_btn).performClick();

        assertFalse(dialog.isShowing());
        // The only stored camera, so index 0 is the porch camera.
        assertEquals("porch-pwd", db.getDeviceFormDatabase().get(0).getPwd());
        waitForRows(row(PORCH, online));
    }

    @Test
    public void offlineSortsLastAndPullToRefreshReconnectsAndSearchesAgain() throws Exception {
        // stored first, so only the sort puts it below the cameras that answer; enough cameras
        // that their logins sort the list while a refresh walks it
        db.addDevice(CELLAR, "Cellar", "123456", DeviceUtil.didToLid(CELLAR));
        db.addDevice(PORCH, "Porch", "porch-pwd", DeviceUtil.didToLid(PORCH));
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // Fourteen rooms, i = 10..23. For i = 10 the DID is "AHCC-3000" + "10" + "-ROOMX", giving
        // AHCC-300010-ROOMX.
        for (int i = 10; i < 24; i++) {
            String did = "AHCC-3000" + i + "-ROOMX";
            standIn.putCamera(did, "123456");
            db.addDevice(did, "Room " + i, "123456", DeviceUtil.didToLid(did));
            expected.put(DeviceUtil.didToLid(did), online);
        }
        startApp();
        // Map equality ignores insertion order, so waiting only compares which rows exist and
        // their statuses. The row order is checked by the last-key assertion below.
        expected.put(DeviceUtil.didToLid(PORCH), online);
        expected.put(DeviceUtil.didToLid(CELLAR), offline);
        Map<String, String> rows = waitForRows(expected);
        // The returned map was filled in adapter order, so its last key is the bottom row.
        assertEquals(DeviceUtil.didToLid(CELLAR), rows.keySet().toArray()[rows.size() - 1]);

        // the cellar camera is switched on, the porch one reset to another password, a new one
        // appears on the LAN: only reconnecting and searching again shows them so
        standIn.putCamera(CELLAR, "123456");
        standIn.putCamera(PORCH, "reset-pwd");
        standIn.putCamera(GATE, "123456");
        pullToRefresh();
        expected.put(DeviceUtil.didToLid(PORCH), wrongPassword);
        expected.put(DeviceUtil.didToLid(CELLAR), online);
        expected.put(DeviceUtil.didToLid(GATE), online);
        waitForRows(expected);
        // The search stored Gate: 14 rooms + porch + cellar + gate = 17 cameras, the same count as
        // the expected rows.
        assertEquals(expected.size(), db.getDeviceFormDatabase().size());

        standIn.putCamera(PORCH, "porch-pwd");
        expected.put(DeviceUtil.didToLid(PORCH), online);
        // Refreshes one after another, each waited out, must still end with the same rows and
        // statuses.
        for (int round = 0; round < 4; round++) {
            pullToRefresh();
            waitForRows(expected);
        }
    }

    @Test
    public void cameraStoredWithoutLidIsListed() throws Exception {
        // A null LID: the list still has to show the camera.
        db.addDevice(PORCH, "Porch", "porch-pwd", null);
        startApp();
        assertEquals(1, list.getAdapter().getCount());
    }

    private void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.device_lv);
        swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
    }

    /**
     * The listener a pull on the list calls (Robolectric draws no frames, so the spinner's
     * animation that ends the gesture never finishes; the listener has no getter).
     */
    private void pullToRefresh() throws Exception {
        // The listener is read from a private field of the support library's SwipeRefreshLayout.
        // If that field is renamed, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    /**
     * Pairs the LID, which the row shows in id_tv, with the expected status text.
     */
    private static String[] row(String did, String status) {
        return new String[]{DeviceUtil.didToLid(did), status};
    }

    /** Runs the UI (main looper and its clock) while device threads work, until the rows read so. */
    private Map<String, String> waitForRows(String[]... expected) throws InterruptedException {
        Map<String, String> want = new LinkedHashMap<String, String>();
        for (String[] row : expected) {
            want.put(row[0], row[1]);
        }
        return waitForRows(want);
    }

    private Map<String, String> waitForRows(Map<String, String> want) throws InterruptedException {
        Map<String, String> shown = null;
        // This deadline is wall-clock time, because the device threads run on real time and not on
        // the looper clock.
        long deadline = System.currentTimeMillis() + 15000;
        // Because shown starts as null, want.equals(shown) is false and the loop always reads the
        // rows at least once.
        while (!want.equals(shown) && System.currentTimeMillis() < deadline) {
            // Sleeping gives device threads real time. idleFor then advances the main looper by
            // 250 ms, so delayed posts run as well.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            shown = new LinkedHashMap<String, String>();
            // through the adapter: the list draws only the rows its screen holds
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // With a null convertView, a fresh row is built for each position, including rows
                // off screen.
                View row = list.getAdapter().getView(i, null, list);
                shown.put(((TextView) row.findViewById(R.id.id_tv)).getText().toString(),
                        ((TextView) row.findViewById(R.id.status_tv)).getText().toString());
            }
        }
        // Once the deadline passes, the failure shows the last rows read against the expected
        // ones.
        assertEquals(want, shown);
        return shown;
    }
}

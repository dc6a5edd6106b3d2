/*
 * Drives adding a camera from MainActivity's "+" through MenuActivity to ManualActivity, and on to
 * LanActivity. It checks the device database, the recorded push subscriptions and the device list.
 * Screens.reset runs before each test. Each test starts its own CameraStandIn, which tearDown
 * stops. The first test types a lid for a camera that is not on the LAN; the second relies on LAN
 * discovery both at start-up and on the search screen.
 */
package com.view.ppcs.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a camera by typing its id, and by picking it from the LAN search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    /**
     * Each camera's full id, followed by the lid that is typed or listed for it. The UI uses lids,
     * while the database and DeviceManger are looked up by the full id.
     */
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String DOOR_LID = "9100001ABCDE";
    private static final String YARD = "BHCC-100002-FGHIJ";
    private static final String YARD_LID = "B100002FGHIJ";

    /**
     * Assigned inside each test, since each test serves its own set of cameras.
     */
    private CameraStandIn standIn;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
    }

    @After
    public void tearDown() {
        Screens.stop(standIn);
    }

    @Test
    public void typedIdIsSavedSubscribedListedAndConnects() throws Exception {
        // a camera away from the phone's LAN: only its id brings it in
        standIn = Screens.startStandIn(false, DOOR, "door-pwd");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MenuActivity> menu = openMenu(main);
        ActivityController<ManualActivity> manual = openManual(menu);
        manual.get().nameEt.setText("Front door");
        manual.get().passwordEt.setText("door-pwd");
        // an empty id, then one of the wrong length: each has its toast and the screen stays
        assertRefused(manual.get(), "", R.string.add_dev_uid_invalid);
        // Ten characters against the twelve of DOOR_LID.
        assertRefused(manual.get(), "9100001ABC", R.string.global_invalid_id);

        manual.get().idEt.setText(DOOR_LID);
        // A valid id closes the screen; the back calls then unwind to the menu and the list in
        // order.
        manual.get().okBtn.performClick();
        Screens.back(manual, menu);
        Screens.back(menu, main);

        Device stored = DeviceDB.getInstance(main.get()).getLocalDevice(DOOR);
        assertEquals("Front door", stored.getName());
        assertEquals("door-pwd", stored.getPwd());
        // pushCalls holds each call as text: "Subscribe " followed by the full id.
        assertTrue(Screens.pushCalls.contains("Subscribe " + DOOR));
        ListView list = (ListView) main.get().findViewById(R.id.device_lv);
        // Waits for the row to show online, which proves the typed id and password connect.
        Screens.waitForStatus(list, DOOR_LID, main.get().getString(R.string.global_online));
        assertEquals("Front door", Screens.text(Screens.row(list, DOOR_LID), R.id.name_tv));

        // the same id again is refused
        assertRefused(openManual(openMenu(main)).get(), DOOR_LID, R.string.add_dev_uid_exist);
        assertEquals(1, DeviceDB.getInstance(main.get()).getDeviceFormDatabase().size());
    }

    @Test
    public void lanSearchListsEachCameraOnceAndSavesThePickedOne() throws Exception {
        // the door camera is on the LAN when the app starts: the device list adds it once
        standIn = Screens.startStandIn(true, DOOR, "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.waitFor("the door camera is added", () -> DeviceManger.getDevice(DOOR) != null);
        // The settle gives any second add time to land before the count is checked.
        Screens.settle(300);
        assertEquals(1, DeviceDB.getInstance(main.get()).getDeviceFormDatabase().size());
        ActivityController<MenuActivity> menu = openMenu(main);
        ActivityController<ManualActivity> manual = openManual(menu);
        manual.get().lanBtn.performClick();
        final ActivityController<LanActivity> lan = Screens.open(manual, LanActivity.class);
        final ListView list = lan.get().lanLv;
        Screens.waitFor("the door camera is listed", () -> list.getAdapter().getCount() == 1);

        // the yard camera comes on: refresh twice at once, each camera is listed once
        standIn.stop();
        standIn = Screens.startStandIn(true, DOOR, "123456", YARD, "123456");
        // Two refreshes back to back must still settle at 2 rows, not 3 or 4.
        lan.get().refreshBtn.performClick();
        lan.get().refreshBtn.performClick();
        Screens.waitFor("both cameras are listed", () -> list.getAdapter().getCount() == 2);
        // Re-counts after the settle, so a late duplicate from either refresh would show.
        Screens.settle(300);
        assertEquals(2, list.getAdapter().getCount());
        // The known camera is marked as already added, and the yard camera as new.
        assertEquals(lan.get().getString(R.string.device_add_lan_exist),
                Screens.text(Screens.row(list, DOOR_LID), R.id.status_tv));
        assertEquals(lan.get().getString(R.string.device_add_lan_new),
                Screens.text(Screens.row(list, YARD_LID), R.id.status_tv));

        // the camera already in the list only gets its toast
        list.performItemClick(Screens.row(list, DOOR_LID), Screens.position(list, DOOR_LID), 0);
        assertEquals(lan.get().getString(R.string.device_add_lan_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(lan.get().isFinishing());

        // Picking the new camera saves it and closes LanActivity, so the back calls unwind every
        // screen.
        list.performItemClick(Screens.row(list, YARD_LID), Screens.position(list, YARD_LID), 0);
        Screens.back(lan, manual);
        Screens.back(manual, menu);
        Screens.back(menu, main);
        // The password saved for it is the one the yard camera was started with.
        assertEquals("123456", DeviceDB.getInstance(main.get()).getLocalDevice(YARD).getPwd());
        assertTrue(Screens.pushCalls.contains("Subscribe " + YARD));
        assertEquals(2, ((ListView) main.get().findViewById(R.id.device_lv)).getAdapter().getCount());
    }

    /** The device list's "+". */
    private static ActivityController<MenuActivity> openMenu(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.right_image).performClick();
        return Screens.open(main, MenuActivity.class);
    }

    /** The menu's "add by camera ID". */
    private static ActivityController<ManualActivity> openManual(ActivityController<MenuActivity> menu) {
        menu.get().onlineBtn.performClick();
        return Screens.open(menu, ManualActivity.class);
    }

    /**
     * Sets only the id and taps OK, leaving the other fields as the caller set them. A refusal is
     * seen as the toast and the screen not finishing.
     */
    private static void assertRefused(ManualActivity manual, String id, int toast) {
        manual.idEt.setText(id);
        manual.okBtn.performClick();
        assertEquals(manual.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
    }
}

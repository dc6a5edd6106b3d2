package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.settings.AccPwdActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device list's long-press menu and the prompt for a camera that keeps the default password.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {
    /**
     * Each LID constant must equal DeviceUtil.didToLid of the DID above it, since rows are looked
     * up by LID; ATTIC has no LID constant because it is only reached by DID.
     */
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String DOOR_LID = "9100001ABCDE";
    private static final String GATE = "AHCC-100003-KLMNO";
    private static final String GATE_LID = "9100003KLMNO";
    private static final String ATTIC = "AHCC-100004-PQRST";

    private CameraStandIn standIn;
    /**
     * Kept as a controller so that Screens.open and Screens.back can move between MainActivity and
     * the screens it starts.
     */
    private ActivityController<MainActivity> main;
    private ListView list;

    @After
    public void tearDown() {
        Screens.stop(standIn);
    }

    @Test
    public void modifyChangesNameAndPasswordButNotTheId() throws Exception {
        start(DOOR, "Door", "door-pwd");
        longPress(DOOR_LID).findViewById(R.id.modify_btn).performClick();
        // Screens.open builds the ManualActivity that the modify button started from main.
        ActivityController<ManualActivity> edit = Screens.open(main, ManualActivity.class);
        // In edit mode the ID field is disabled and the scan button is hidden, so only the name
        // and password can change.
        assertFalse(edit.get().idEt.isEnabled());
        assertEquals(View.GONE, edit.get().scanBtn.getVisibility());
        assertEquals(DOOR_LID, edit.get().idEt.getText().toString());
        assertEquals("door-pwd", edit.get().passwordEt.getText().toString());
        edit.get().nameEt.setText("Porch");
        edit.get().passwordEt.setText("porch-pwd");
        edit.get().okBtn.performClick();
        Screens.back(edit, main);

        // Both the stored record and DeviceManger's in-memory device must carry the change, with
        // the LID kept.
        for (Device device : new Device[]{DeviceDB.getInstance(main.get()).getLocalDevice(DOOR),
                DeviceManger.getDevice(DOOR)}) {
            assertEquals("Porch", device.getName());
            assertEquals("porch-pwd", device.getPwd());
            assertEquals(DOOR_LID, device.getLid());
        }
        assertEquals("Porch", Screens.text(Screens.row(list, DOOR_LID), R.id.name_tv));
    }

    @Test
    public void menuActsOnTheCameraAndDefaultPasswordIsQueried() throws Exception {
        // the door camera keeps its default password; the gate camera is not on line
        start(DOOR, "Door", "123456", GATE, "Gate", "gate-pwd");
        // GATE is stored, but start serves only the first camera, so GATE's row settles on
        // offline.
        waitFor(GATE_LID, R.string.global_offline);

        // settings only for a camera on line
        Dialog menu = longPress(GATE_LID);
        // The settings button is hidden on an offline camera's menu and shown on an online one's.
        assertEquals(View.GONE, menu.findViewById(R.id.settings_btn).getVisibility());
        menu.dismiss();
        menu = longPress(DOOR_LID);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.settings_btn).getVisibility());
        menu.findViewById(R.id.settings_btn).performClick();
        assertStarted(SettingsActivity.class, "index");

        longPress(DOOR_LID).findViewById(R.id.qr_btn).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(DOOR_LID, Screens.text(qr, R.id.id_tv));
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_iv)).getDrawable());
        qr.dismiss();

        // Reconnect shows a toast and clears the device's command response to null until the new
        // login answers and the row reads online again.
        longPress(DOOR_LID).findViewById(R.id.reconnect_btn).performClick();
        assertEquals(main.get().getString(R.string.device_reconnecting), ShadowToast.getTextOfLatestToast());
        assertNull(DeviceManger.getDevice(DOOR).getCmdResponse());
        waitFor(DOOR_LID, R.string.global_online);

        // opening the camera: change the default password, or skip to the video
        tapCamera(DialogInterface.BUTTON_POSITIVE);
        assertStarted(AccPwdActivity.class, "index");
        tapCamera(DialogInterface.BUTTON_NEGATIVE);
        assertStarted(VideoActivity.class, "position");

        // Delete removes the camera from DeviceDB, DeviceManger and the list, and
        // Screens.pushCalls records an UnSubscribe for its DID.
        longPress(GATE_LID).findViewById(R.id.delete_btn).performClick();
        assertFalse(DeviceDB.getInstance(main.get()).isExistDevice(GATE));
        assertNull(DeviceManger.getDevice(GATE));
        assertNull(Screens.row(list, GATE_LID));
        assertTrue(Screens.pushCalls.contains("UnSubscribe " + GATE));
    }

    @Test
    public void menuActsOnItsCameraAfterALoginSortsTheList() throws Exception {
        // the gate camera's login comes while its menu is open, and sorts it above the attic one
        start(DOOR, "Door", "door-pwd", ATTIC, "Attic", "attic-pwd", GATE, "Gate", "gate-pwd");
        waitFor(GATE_LID, R.string.global_offline);
        Dialog menu = longPress(GATE_LID);
        // Serving GATE and reconnecting it makes GATE log in while the menu opened at its old
        // position is still showing.
        standIn.putCamera(GATE, "gate-pwd");
        DeviceManger.getDevice(GATE).reConnect();
        waitFor(GATE_LID, R.string.global_online);
        // Delete must act on GATE, not on whichever camera now sits at the position the menu was
        // opened with, and ATTIC must remain.
        menu.findViewById(R.id.delete_btn).performClick();
        assertNull(DeviceManger.getDevice(GATE));
        assertNotNull(DeviceManger.getDevice(ATTIC));
    }

    /** Stores the cameras (DID, name, password, ...), serves the first, opens the list. */
    private void start(String... cameras) throws Exception {
        Screens.reset();
        // Only the first camera is served, with its own password cameras[2].
        standIn = Screens.startStandIn(false, cameras[0], cameras[2]);
        // Each camera takes three strings, so the length must be a multiple of three or cameras[i
        // + 2] runs past the end.
        for (int i = 0; i < cameras.length; i += 3) {
            DeviceDB.getInstance(RuntimeEnvironment.getApplication()).addDevice(cameras[i], cameras[i + 1], cameras[i + 2],
                    DeviceUtil.didToLid(cameras[i]));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        list = (ListView) main.get().findViewById(R.id.device_lv);
        // Returns only once the first camera's row reads online.
        waitFor(DeviceUtil.didToLid(cameras[0]), R.string.global_online);
    }

    private void waitFor(String lid, int status) throws InterruptedException {
        Screens.waitForStatus(list, lid, main.get().getString(status));
    }

    /** Long-presses the camera's row and returns the menu it shows. */
    private Dialog longPress(String lid) {
        int position = Screens.position(list, lid);
        // The long-click listener is called directly, with the row's position passed as both the
        // position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, Screens.row(list, lid), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the door camera's row and answers the default-password prompt with the button. */
    private void tapCamera(int button) {
        // The click passes 0 as the item id.
        list.performItemClick(Screens.row(list, DOOR_LID), Screens.position(list, DOOR_LID), 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.devlist_action_modifypwd_tip),
                Screens.text(prompt, android.R.id.message));
        prompt.getButton(button).performClick();
        // Idling the main looper lets the work the button posted run before assertStarted reads
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The door camera's screen was opened with its list position. */
    private void assertStarted(Class<?> screen, String extra) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so calls in a row check
        // the started screens in order.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail, since a list position is never negative.
        assertEquals(Screens.position(list, DOOR_LID), intent.getIntExtra(extra, -1));
    }
}

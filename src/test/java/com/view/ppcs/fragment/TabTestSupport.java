package com.view.ppcs.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The app started the way Android does, with cameras stored in DeviceDB and served (or not) by
 * the camera stand-in, for the tab tests.
 */
class TabTestSupport {
    CameraStandIn standIn;
    MainActivity activity;

    /** Stores the cameras (DID, name, password triples); served ones get the stand-in. */
    void storeCameras(String... didNamePwd) {
        Screens.forgetDevices();
        DeviceDB db = DeviceDB.getInstance(RuntimeEnvironment.getApplication());
        // Arguments come in DID, name, password triples. A length that is not a multiple of three
        // throws on the missing items. No arguments stores no camera.
        for (int i = 0; i < didNamePwd.length; i += 3) {
            // The LID is derived from the DID, so the same DID always gives the same LID.
            db.addDevice(didNamePwd[i], didNamePwd[i + 1], didNamePwd[i + 2], DeviceUtil.didToLid(didNamePwd[i]));
        }
    }

    void serve(String... didsAndPasswords) throws Exception {
        standIn = Screens.startStandIn(true, didsAndPasswords);
    }

    MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Waits until the device list has every stored camera's login answer or connect failure. */
    void waitForCameras() throws InterruptedException {
        waitFor("every camera answers or fails", () -> {
            for (Device device : DeviceManger.deviceList) {
                CmdData.Response response = device.getCmdResponse();
                // A device counts only once its latest response is the login one.
                if (response == null || !CmdData.CMD_LOGIN.equals(response.getCmd())) {
                    return false;
                }
            }
            // An empty list keeps the wait going, so with no stored cameras this gives up after 15
            // s.
            return !DeviceManger.deviceList.isEmpty();
        });
    }

    void showTab(int tabId) {
        activity.findViewById(tabId).performClick();
        idle();
    }

    /** The title bar's right image (the filter icon) of the tab shown. */
    void clickFilter(View tabRoot) {
        tabRoot.findViewById(R.id.right_image).performClick();
        idle();
    }

    /** Clicks the row of a list shown in the latest dialog (the camera picker). */
    static void pickRow(Dialog dialog, int listId, int position) {
        ListView list = (ListView) dialog.findViewById(listId);
        // The row view is built from the adapter rather than taken from the list's children, so
        // the position need not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    void stop() {
        Screens.stop(standIn);
    }

    static void idle() {
        // Runs only the main-looper tasks due now; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screens.waitFor for up to 15 s, looking every 20 ms. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        Screens.waitFor(what, 15000, 20, false, cond);
    }
}

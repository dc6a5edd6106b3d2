package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device list against the camera stand-in: stored cameras connect and log in, and the LAN
 * search adds a camera that is not stored yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String YARD = "AHCC-100002-FGHIJ";
    private static final String GARAGE = "BHCC-100003-KLMNO";

    private CameraStandIn standIn;
    private MainActivity activity;

    @After
    public void tearDown() {
        // disconnects every listed device and closes the P2P library, as the app does on exit
        DeviceAPI.destroy();
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void storedCamerasLogInOrShowWrongPassword() throws Exception {
        startStandIn(DOOR, "door-pwd", YARD, "yard-pwd");
        DeviceDB db = DeviceDB.getInstance(RuntimeEnvironment.getApplication());
        db.addDevice(DOOR, "Door", "door-pwd", DeviceUtil.didToLid(DOOR));
        db.addDevice(YARD, "Yard", "not-the-password", DeviceUtil.didToLid(YARD));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLogin(DOOR);
        waitForLogin(YARD);

        CmdData.Response door = DeviceManger.getDevice(DOOR).getCmdResponse();
        assertEquals(0, door.getState());
        assertEquals(0, door.getResult());
        CmdData.Response yard = DeviceManger.getDevice(YARD).getCmdResponse();
        assertEquals(0, yard.getState());
        assertEquals(-1, yard.getResult());

        assertEquals(activity.getString(R.string.global_online), statusShown(DOOR));
        assertEquals(activity.getString(R.string.device_password_error_tip), statusShown(YARD));
    }

    @Test
    public void lanSearchAddsNewCamera() throws Exception {
        startStandIn(GARAGE, "123456");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the LAN search adds " + GARAGE, new Condition() {
            @Override
            public boolean holds() {
                return DeviceManger.getDevice(GARAGE) != null;
            }
        });

        Device garage = DeviceManger.getDevice(GARAGE);
        assertEquals(DeviceUtil.didToLid(GARAGE), garage.getLid());
        assertTrue(DeviceDB.getInstance(activity).isExistDevice(GARAGE));
        // added with the default password the stand-in camera still has, so it logs in
        waitForLogin(GARAGE);
        assertEquals(0, garage.getCmdResponse().getResult());
        assertEquals(activity.getString(R.string.global_online), statusShown(GARAGE));
    }

    private void startStandIn(String... didsAndPasswords) throws IOException {
        // statics outlive a test in the same sandbox: the DB singleton holds the last app context
        DeviceDB.deviceDB = null;
        DeviceManger.deviceList.clear();
        Map<String, String> passwords = new LinkedHashMap<String, String>();
        for (int i = 0; i < didsAndPasswords.length; i += 2) {
            passwords.put(didsAndPasswords[i], didsAndPasswords[i + 1]);
        }
        standIn = CameraStandIn.start(CameraStandIn.DEFAULT_PORT, CameraStandIn.DEFAULT_LAN_PORT, passwords);
    }

    private void waitForLogin(final String did) throws InterruptedException {
        waitFor(did + " answers the login", new Condition() {
            @Override
            public boolean holds() {
                Device device = DeviceManger.getDevice(did);
                CmdData.Response response = device == null ? null : device.getCmdResponse();
                return response != null && CmdData.CMD_LOGIN.equals(response.getCmd());
            }
        });
    }

    /** The status line the device list's row shows for the DID. */
    private String statusShown(String did) {
        ListView list = (ListView) activity.findViewById(R.id.device_lv);
        ListAdapter adapter = list.getAdapter();
        String lid = DeviceUtil.didToLid(did);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (lid.equals(((TextView) row.findViewById(R.id.id_tv)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.status_tv)).getText().toString();
            }
        }
        fail("no row for " + did);
        return null;
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper (paused mode) while the device threads work, until cond holds. */
    private static void waitFor(String what, Condition cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}

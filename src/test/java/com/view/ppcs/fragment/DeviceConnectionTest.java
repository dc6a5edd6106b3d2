package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.view.ppcs.Screens.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.p2p.pppp_api.PPCS_APIs;
import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.Device;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.time.Duration;

/**
 * The device list against the camera stand-in: stored cameras connect and log in, and the LAN
 * search adds a camera that is not stored yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String YARD = "AHCC-100002-FGHIJ";
    /**
     * GARAGE has a different prefix from DOOR and YARD, so its LID starts with another character.
     */
    private static final String GARAGE = "BHCC-100003-KLMNO";

    private CameraStandIn standIn;
    private MainActivity activity;

    @After
    public void tearDown() {
        Screens.stop(standIn);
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

        // Both logins answer with state 0, and the result tells them apart: 0 for the accepted
        // password and -1 for the refused one.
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
        // GARAGE is served but never stored in DeviceDB, so only the LAN search can put it into
        // DeviceManger and the database.
        startStandIn(GARAGE, "123456");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the LAN search adds " + GARAGE, () -> DeviceManger.getDevice(GARAGE) != null);

        Device garage = DeviceManger.getDevice(GARAGE);
        // The device the search added carries the LID derived from its DID.
        assertEquals(DeviceUtil.didToLid(GARAGE), garage.getLid());
        assertTrue(DeviceDB.getInstance(activity).isExistDevice(GARAGE));
        // added with the default password the stand-in camera still has, so it logs in
        waitForLogin(GARAGE);
        assertEquals(0, garage.getCmdResponse().getResult());
        assertEquals(activity.getString(R.string.global_online), statusShown(GARAGE));
    }

    @Test
    @Config(shadows = ShadowStartingLibrary.class)
    public void storedCamerasConnectOnceTheP2PLibraryStarts() throws Exception {
        startStandIn(DOOR, "door-pwd");
        DeviceDB.getInstance(RuntimeEnvironment.getApplication()).addDevice(DOOR, "Door", "door-pwd",
                DeviceUtil.didToLid(DOOR));
        // With networkUp false the shadow returns ERROR_PPCS_NOT_INITIALIZED, so the library start
        // set off by MainActivity's setup fails.
        ShadowStartingLibrary.networkUp = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of main-looper time pass while every start still fails; only the last
        // second, after networkUp is set, lets a start succeed, so the login waited for below
        // comes from a later attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowStartingLibrary.networkUp = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForLogin(DOOR);
        assertEquals(activity.getString(R.string.global_online), statusShown(DOOR));
    }

    /** The P2P library, which fails to start while the phone's network is not up. */
    @Implements(value = PPCS_APIs.class, isInAndroidSdk = false)
    public static class ShadowStartingLibrary {
        /**
         * volatile so that the value the test thread sets is seen by whichever thread calls
         * PPCS_Initialize.
         */
        static volatile boolean networkUp;

        @Implementation
        protected static int PPCS_Initialize(byte[] parameter) {
            // When the network is up, the call goes through the reflector to the real native
            // method and skips this shadow.
            return networkUp ? reflector(Library.class).PPCS_Initialize(parameter)
                    : PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED;
        }

        @ForType(PPCS_APIs.class)
        interface Library {
            @Static
            @Direct
            int PPCS_Initialize(byte[] parameter);
        }
    }

    private void startStandIn(String... didsAndPasswords) throws Exception {
        Screens.forgetDevices();
        // The varargs alternate DID and password, one pair for each served camera.
        standIn = Screens.startStandIn(true, didsAndPasswords);
    }

    private void waitForLogin(String did) throws InterruptedException {
        // The description names the DID in waitFor's failure message.
        waitFor(did + " answers the login", () -> Screens.loggedIn(did));
    }

    /** The status line the device list's row shows for the DID. */
    private String statusShown(String did) {
        // Rows are looked up by LID, the form the list shows, not by DID.
        View row = Screens.row((ListView) activity.findViewById(R.id.device_lv), DeviceUtil.didToLid(did));
        assertNotNull("no row for " + did, row);
        return Screens.text(row, R.id.status_tv);
    }
}

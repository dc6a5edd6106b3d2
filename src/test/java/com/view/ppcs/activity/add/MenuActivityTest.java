package com.view.ppcs.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.api.util.NetUtil;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The add menu's Wi-Fi and hotspot (AP) paths: on a camera's hotspot its LAN search finds the
 * camera, which is added and connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuActivityTest.ShadowNetUtil.class)
public class MenuActivityTest {
    private static final String YARD = "AHCC-100002-FGHIJ";
    private static final String GATE = "AHCC-100003-KLMNO";

    private CameraStandIn standIn;

    /** The phone's address as its network gives it. */
    @Implements(value = NetUtil.class, isInAndroidSdk = false)
    public static class ShadowNetUtil {
        /**
         * Static because the shadowed method is static. Each path sets it before its click, since
         * the menu's choice follows this address.
         */
        static String address;

        @Implementation
        protected static String getIpAddressString() {
            return address;
        }
    }

    @After
    public void tearDown() {
        Screens.stop(standIn);
    }

    @Test
    public void cameraHotspotIsSearchedThenWifiSettingsOrListFollow() throws Exception {
        Screens.reset();
        // a stored camera that stays off line, so new ones are not first in the list
        String shed = "AHCC-100004-PQRST";
        DeviceDB.getInstance(RuntimeEnvironment.getApplication()).addDevice(shed, "Shed", "123456",
                DeviceUtil.didToLid(shed));
        ShadowNetUtil.address = "192.168.1.23";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // on the home network: Wi-Fi setup shows its panel and asks for the camera's hotspot
        final ActivityController<MenuActivity> menu = openMenu(main);
        menu.get().wifiBtn.performClick();
        assertEquals(View.GONE, menu.get().menuLl.getVisibility());
        assertEquals(menu.get().getString(R.string.add_menu_wifi), Screens.text(menu.get().tipLl.getRootView(),
                R.id.title));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(menu.get().getString(R.string.add_menu_ap_connect), Screens.text(tip, android.R.id.message));
        ((AlertDialog) tip).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // back leaves the panel first
        menu.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back takes both the DOWN and the UP event. The first back only hides the panel; the menu
        // stays open.
        menu.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, menu.get().menuLl.getVisibility());
        assertEquals(View.GONE, menu.get().tipLl.getVisibility());
        assertFalse(menu.get().isFinishing());

        // on the yard camera's hotspot the AP path adds and connects it, then closes
        ShadowNetUtil.address = "192.168.168.101";
        standIn = Screens.startStandIn(true, YARD, "123456");
        menu.get().apBtn.performClick();
        // Searching, adding and connecting end after the click, so this polls instead of asserting
        // at once.
        Screens.waitFor("the AP path closes the menu", () -> menu.get().isFinishing());
        assertTrue(DeviceManger.getDevice(YARD).isConnectSuccess);
        assertEquals("123456", DeviceDB.getInstance(main.get()).getLocalDevice(YARD).getPwd());
        assertTrue(Screens.pushCalls.contains("Subscribe " + YARD));
        Screens.back(menu, main);
        assertNotNull(Screens.row((ListView) main.get().findViewById(R.id.device_lv), DeviceUtil.didToLid(YARD)));

        // on the gate camera's hotspot the Wi-Fi path adds it and opens its Wi-Fi settings
        standIn.stop();
        standIn = Screens.startStandIn(true, GATE, "123456");
        // A fresh menu. The address is still the hotspot one, so the Wi-Fi button now searches
        // instead of showing the panel.
        final Activity wifiMenu = openMenu(main).get();
        ((MenuActivity) wifiMenu).wifiBtn.performClick();
        Screens.waitFor("Wi-Fi settings open", () -> shadowOf(wifiMenu).peekNextStartedActivityForResult() != null);
        IntentForResult wifi = shadowOf(wifiMenu).getNextStartedActivityForResult();
        assertEquals(WifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
        // The "index" extra is a position in DeviceManger.deviceList. The -1 default would make
        // get fail.
        assertEquals(GATE, DeviceManger.deviceList.get(wifi.intent.getIntExtra("index", -1)).getDid());
        assertTrue(DeviceManger.getDevice(GATE).isConnectSuccess);
        assertTrue(Screens.pushCalls.contains("Subscribe " + GATE));
        // the Wi-Fi settings are done: the menu closes too
        shadowOf(wifiMenu).receiveResult(wifi.intent, Activity.RESULT_OK, null);
        assertTrue(wifiMenu.isFinishing());
    }

    /**
     * The right image of the main screen opens the add menu.
     */
    private static ActivityController<MenuActivity> openMenu(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.right_image).performClick();
        return Screens.open(main, MenuActivity.class);
    }
}

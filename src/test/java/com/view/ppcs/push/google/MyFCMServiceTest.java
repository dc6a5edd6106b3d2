package com.view.ppcs.push.google;

import static org.junit.Assert.assertEquals;
import static com.view.ppcs.Screens.forgetAppStart;
import static com.view.ppcs.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.torbemex.ppcs_api.DPS_API;
import com.torbemex.ppcs_api.DpsTokenManager;
import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.PushServerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** FCM: the token the start fetches, a renewed token, and a message shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    private static final String DOOR = "AHCC-100001-ABCDE";

    private static PushServerStandIn push;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPushServer() throws Exception {
        push = Screens.startPushServer();
    }

    @AfterClass
    public static void stopPushServer() {
        push.stop();
    }

    @Before
    public void setUp() throws Exception {
        Screens.awaitAppStart();
    }

    @After
    public void tearDown() {
        // Shuts down what the start set up, then forgets the start, so the next awaitAppStart
        // waits for a new one.
        DeviceAPI.destroy();
        DPS_API.DPS_DeInitialize();
        forgetAppStart();
    }

    @Test
    public void tokenIsStoredAndRenewedAndMessageShown() throws Exception {
        // none was stored, so the start fetched one
        SharedPreferences prefs = app.getSharedPreferences(DpsTokenManager.prefsName, 0);
        // No token was stored before, so the value in the preferences must be the one
        // FirebaseInstanceId gives.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(),
                prefs.getString("dps_Token_FCM", ""));

        DeviceDB.getInstance(app).addDevice(DOOR, "Door", "door-pwd", DeviceUtil.didToLid(DOOR));
        // The camera is stored before MainActivity starts, so the app has DOOR to subscribe with
        // the renewed token.
        Robolectric.buildActivity(MainActivity.class).setup();
        MyFCMService service = Robolectric.buildService(MyFCMService.class).create().get();
        service.onNewToken("fcm-renewed");
        assertEquals("fcm-renewed", prefs.getString("dps_Token_FCM", ""));
        // The subscribe is posted off the test thread, so the posts are polled until one has this
        // ACT, DID, Token and AG.
        waitFor("the camera subscribed with the new token", () -> {
            for (JsonObject post : push.getPosts()) {
                if (post.get("ACT").getAsString().equals("Subscribe") && post.get("DID").getAsString().equals(DOOR)
                        && post.get("Token").getAsString().equals("fcm-renewed")
                        && post.get("AG").getAsString().equals("FCM")) {
                    return true;
                }
            }
            return false;
        });

        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", DOOR)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message's notification is posted with id 0; its title is "FCM--" followed by
        // recv_content formatted with the body.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("FCM--" + app.getString(R.string.recv_content, DOOR),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }
}

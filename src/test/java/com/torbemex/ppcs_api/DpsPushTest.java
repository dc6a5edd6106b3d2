package com.torbemex.ppcs_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.view.ppcs.Screens.forgetAppStart;
import static com.view.ppcs.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.standin.CameraStandIn;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Alarm pushes against the push server stand-in, which is up before the app starts (the app's
 * start runs before each test): the DPS token, EnablePush, subscriptions, DPS_Service's receive
 * loop, the notification and its tap, and the keep-alive timer.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsPushTest {
    private static final String DOOR = "AHCC-100001-ABCDE";
    private static final String YARD = "AHCC-100002-FGHIJ";
    /**
     * Never stored in DeviceDB, only subscribed.
     */
    private static final String STRAY = "AHCC-100009-ZZZZZ";

    /**
     * Static so it is already up before each test's app start and serves every test in the class.
     */
    private static PushServerStandIn push;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Device> devices = new ArrayList<Device>();
    private CameraStandIn cameras;
    private ServiceController<DPS_Service> service;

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
    public void tearDown() throws Exception {
        // Set only by startService; tests that never start the service skip this.
        if (service != null) {
            // Taken before destroy so the thread can still be joined once the library is closed.
            Thread reader = service.get().readThread;
            service.destroy();
            // a blocked receive ends when the library is closed, as it would with the process
            DPS_API.DPS_DeInitialize();
            // Waits at most 5 s; a reader still blocked after that is left running.
            reader.join(5000);
        }
        for (Device device : devices) {
            device.disconnect();
        }
        Screens.stop(cameras);
        // Also runs when no service was built, closing whatever the app start opened.
        DPS_API.DPS_DeInitialize();
        forgetAppStart();
    }

    @Test
    public void startKeepsTokenEnablesPushAndSubscribesCameras() throws Exception {
        final String token = keptToken();
        assertTrue(push.getIssuedTokens().contains(token));
        // EnablePush carries the kept token and no DID.
        waitForPosts("EnablePush", null, token, 1);
        // Only checks the start request the app made; this test never builds the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DPS_Service.class.getName(), started.getComponent().getClassName());

        startCameras();
        DeviceDB db = DeviceDB.getInstance(app);
        // Stored before launch so MainActivity loads these cameras and subscribes them.
        db.addDevice(DOOR, "Door", "door-pwd", DeviceUtil.didToLid(DOOR));
        db.addDevice(YARD, "Yard", "yard-pwd", DeviceUtil.didToLid(YARD));
        MainActivity activity = launch(new Intent(app, MainActivity.class));
        waitForPosts("Subscribe", DOOR, token, 1);
        waitForPosts("Subscribe", YARD, token, 1);
        assertEquals(DpsTokenManager.channelNo, postsOf("Subscribe", DOOR, token).get(0).get("CH").getAsInt());

        // deleting a camera unsubscribes it; the server refuses the phone's time once
        push.answerTimeOnce("0x5F5E1000");
        ListView list = (ListView) activity.findViewById(R.id.device_lv);
        // Looks the position up, since the device list is not in insertion order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, DeviceManger.deviceList.indexOf(DeviceManger.getDevice(YARD)), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        // FCM and DPS each post once, and the refused one is sent again with the server's time
        waitFor("the UnSubscribe posts", () -> postsOf("UnSubscribe", YARD, null).size() == 3);
        // Only the resend should carry the server's time string.
        int withServerTime = 0;
        for (JsonObject post : postsOf("UnSubscribe", YARD, null)) {
            withServerTime += post.get("UTCT").getAsString().equals("0x5F5E1000") ? 1 : 0;
        }
        assertEquals(1, withServerTime);
    }

    @Test
    public void refusedTokenIsNotKeptAndIsAskedForAgainASecondLater() throws Exception {
        // Cleared so init asks the server for a token instead of reusing a kept one.
        app.getSharedPreferences(DpsTokenManager.prefsName, 0).edit().clear().commit();
        push.refuseTokenOnce();
        DpsTokenManager.getInstance(app).init();
        assertEquals("", keptToken());

        // The retry is on the paused main looper, so its clock is advanced by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(push.getIssuedTokens().contains(keptToken()));
    }

    @Test
    public void alarmNotifiesAndTapOpensThatCamerasLiveView() throws Exception {
        startCameras();
        DeviceDB db = DeviceDB.getInstance(app);
        // whichever camera logs in first, the list is sorted again: the live view is the door's
        db.addDevice(YARD, "Yard", "yard-pwd", DeviceUtil.didToLid(YARD));
        db.addDevice(DOOR, "Door", "door-pwd", DeviceUtil.didToLid(DOOR));
        launch(new Intent(app, MainActivity.class));
        String token = keptToken();
        // Uses the start request made at app start.
        startService(token);
        waitForPosts("Subscribe", DOOR, token, 1);

        push.raiseAlarm(DOOR, "motion");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(manager).getNotification(0) != null);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.recv_content_dps, DOOR, "motion"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The sound belongs to the notification channel, not to the notification itself.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alarm,
                manager.getNotificationChannel(notification.getChannelId()).getSound().toString());

        // the tap: Android starts the activity the notification names
        notification.contentIntent.send();
        // Sending the PendingIntent only records the start; the activity is launched by hand
        // below.
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(DOOR, tapped.getStringExtra("did"));
        // Given the "did" extra, MainActivity opens the live view for that camera.
        launch(tapped);
        waitFor("the live view", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
        // The position indexes the device list as it stands after sorting.
        assertEquals(DOOR, DeviceManger.deviceList.get(live.getIntExtra("position", -1)).getDid());
        // Checks the live view opens from that intent without throwing.
        Robolectric.buildActivity(VideoActivity.class, live).setup();
    }

    @Test
    public void alarmForCameraNotStoredUnsubscribesIt() throws Exception {
        String token = keptToken();
        startService(token);
        // a subscription with no stored camera (addDeviceSubscribe subscribes before it stores)
        DpsTokenManager.getInstance(app).subscribe(STRAY);
        // Must be subscribed before the alarm, or there is nothing to unsubscribe.
        waitForPosts("Subscribe", STRAY, token, 1);

        push.raiseAlarm(STRAY, "motion");
        waitForPosts("UnSubscribe", STRAY, token, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted for a camera that isn't stored.
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void timerDeinitialisesAfterFortySilentSecondsAndBootStartsService() throws Exception {
        final String token = keptToken();
        startService(token);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Android delivers the alarm DPS_Service set while it waits
        Intent timer = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

        // 30 s of silence, short of the forty in the test name: the session must stay up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        new Alarm_Receiver().onReceive(app, timer);
        int[] alive = new int[1];
        assertEquals(0, DPS_API.DPS_GetLastAliveTime(alive));
        // The last-alive value reported is the 30 s that passed.
        assertEquals(30, alive[0]);
        assertTrue(push.isReceiving(token));

        // the alarm's own time, 60 s after the receive began: the session is torn down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 61 s in total; this call must end the receive connection.
        new Alarm_Receiver().onReceive(app, timer);
        waitFor("the receive connection closes", () -> !push.isReceiving(token));

        // The boot broadcast alone must start the service again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DPS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void startCameras() throws Exception {
        cameras = Screens.startStandIn(true, DOOR, "door-pwd", YARD, "yard-pwd");
    }

    private String keptToken() {
        return app.getSharedPreferences(DpsTokenManager.prefsName, 0).getString("dps_Token", "");
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        devices.addAll(DeviceManger.deviceList);
        return activity;
    }

    /** Android starts the service the app's start asked for; its loop then waits on the server. */
    private void startService(final String token) throws InterruptedException {
        // Flags 0 and start id 1.
        service = Robolectric.buildService(DPS_Service.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor("DPS_Service waits for notifications", () -> push.isReceiving(token));
    }

    private List<JsonObject> postsOf(String action, String did, String token) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject post : push.getPosts()) {
            // A null did or token matches any post; a given token also requires AG "DPS", because
            // && binds tighter than ||.
            if (action.equals(post.get("ACT").getAsString())
                    && (did == null || post.has("DID") && did.equals(post.get("DID").getAsString()))
                    && (token == null || token.equals(post.get("Token").getAsString())
                        && "DPS".equals(post.get("AG").getAsString()))) {
                found.add(post);
            }
        }
        return found;
    }

    private void waitForPosts(final String action, final String did, final String token, final int count)
            throws InterruptedException {
        // At least count, because matching posts may already be there before the wait starts.
        waitFor(action + " " + did, () -> postsOf(action, did, token).size() >= count);
    }
}

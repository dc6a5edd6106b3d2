package com.view.ppcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbemex.ppcs_api.DpsTokenManager;
import com.torbemex.ppcs_api.PushCommandSender;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.push.PushNotifier;
import com.view.ppcs.push.google.FcmManager;
import com.view.ppcs.standin.CameraStandIn;
import com.view.ppcs.standin.PushServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part between screens (one opens another for a result, the result comes back)
 * and holds what several tests set up: the camera stand-in and the push calls the app makes.
 */
public final class Screens {
    /** "Subscribe DID" / "UnSubscribe DID" for each push server post on the DPS channel. */
    public static final List<String> pushCalls = Collections.synchronizedList(new ArrayList<String>());

    private Screens() {
    }

    /**
     * Clears what outlives a test in the sandbox (device list, DB singleton) and records the push
     * calls instead of posting them.
     */
    public static void reset() throws InterruptedException {
        forgetDevices();
        pushCalls.clear();
        // the app's start-up thread makes the push manager: take the one it keeps
        waitFor("the push manager is made", () -> DpsTokenManager.instance != null);
        // Replaces the sender, so nothing is posted. Only calls on the DPS channel that name a DID
        // are recorded.
        DpsTokenManager.instance.pushSender = new PushCommandSender() {
            @Override
            public void sendCommand(String action, String did, String token, String channel) {
                if (did != null && DpsTokenManager.dpsChannel.equals(channel)) {
                    pushCalls.add(action + " " + did);
                }
            }
        };
    }

    /** Statics outlive a test in the same sandbox: the device list, the DB singleton with the last app context. */
    public static void forgetDevices() {
        DeviceDB.deviceDB = null;
        DeviceManger.deviceList.clear();
    }

    /** The next app start builds the push singletons again with its own context. */
    public static void forgetAppStart() {
        DpsTokenManager.instance = null;
        FcmManager.instance = null;
    }

    /** The push server stand-in, up before the next app start (which makes its own push singletons). */
    public static PushServerStandIn startPushServer() throws Exception {
        forgetAppStart();
        return PushServerStandIn.start(PushServerStandIn.DEFAULT_HTTP_PORT, PushServerStandIn.DEFAULT_DPS_PORT);
    }

    /**
     * Forgets the last test's devices and notifier, then waits for the app's start, which ends by
     * asking Android to start DPS_Service.
     */
    public static void awaitAppStart() throws Exception {
        forgetDevices();
        // PushNotifier keeps its instance in a static field that is reached by reflection and
        // cleared, so the next start makes a new one.
        Field notifier = PushNotifier.class.getDeclaredField("instance");
        notifier.setAccessible(true);
        notifier.set(null, null);
        // A started service is the app start's last step, so its presence means the start has
        // finished.
        waitFor("the app's start",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /** Serves one camera on the LAN and stores it as "Door" with the same password. */
    public static CameraStandIn storeAndServe(String did, String password) throws Exception {
        forgetDevices();
        // On the LAN, so the phone's LAN search can also find it.
        CameraStandIn standIn = startStandIn(true, did, password);
        DeviceDB.getInstance(RuntimeEnvironment.getApplication()).addDevice(did, "Door", password,
                DeviceUtil.didToLid(did));
        return standIn;
    }

    /** Disconnects every listed device and closes the P2P library, as the app does on exit; stops the stand-in. */
    public static void stop(CameraStandIn standIn) {
        DeviceAPI.destroy();
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Whether the camera is listed and its last answer is the login's. */
    public static boolean loggedIn(String did) {
        Device device = DeviceManger.getDevice(did);
        CmdData.Response response = device == null ? null : device.getCmdResponse();
        return response != null && CmdData.CMD_LOGIN.equals(response.getCmd());
    }

    /**
     * Serves the cameras (DID, password, ...) on the manifest's port. Cameras on the phone's LAN
     * answer its LAN search; others are reached through the P2P server only.
     */
    public static CameraStandIn startStandIn(boolean onLan, String... didsAndPasswords) throws Exception {
        Map<String, String> passwords = new LinkedHashMap<String, String>();
        // Arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
        // DID.
        for (int i = 0; i < didsAndPasswords.length; i += 2) {
            passwords.put(didsAndPasswords[i], didsAndPasswords[i + 1]);
        }
        // a stand-in stopped just before holds its port until its accept thread has woken
        for (int tries = 0; ; tries++) {
            try {
                return CameraStandIn.start(CameraStandIn.DEFAULT_PORT, onLan ? CameraStandIn.DEFAULT_LAN_PORT : 0,
                        passwords);
            } catch (BindException e) {
                // 50 tries 50 ms apart, about 2.5 s, before the BindException is rethrown.
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Brings up the screen the parent just asked for with startActivityForResult: the parent
     * pauses, the new one is created and resumed, then the parent stops.
     */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> type) {
        // This takes the parent's pending request off its queue, and fails if the parent asked for
        // no activity.
        Intent intent = shadowOf(parent.get()).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(type, intent).setup();
        parent.stop();
        return child;
    }

    /** The child has finished: the parent comes back and gets its result, then the child goes. */
    public static void back(ActivityController<?> child, ActivityController<?> parent) {
        Activity done = child.get();
        assertTrue(done.getClass().getSimpleName() + " finished", done.isFinishing());
        child.pause();
        // As on Android, the result is delivered between the parent's restart and its resume.
        parent.restart();
        shadowOf(parent.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        parent.resume();
        // The child is destroyed last, after the parent is already back in front.
        child.stop().destroy();
    }

    /** Position of the list's row whose id_tv shows the lid, or -1. */
    public static int position(ListView list, String lid) {
        // getView with no recycled view builds a fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (lid.equals(text(list.getAdapter().getView(i, null, list), R.id.id_tv))) {
                return i;
            }
        }
        return -1;
    }

    /** The list's row that shows the lid, or null. */
    public static View row(ListView list, String lid) {
        int position = position(list, lid);
        return position < 0 ? null : list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Waits until the list's row for the lid shows the status text. */
    public static void waitForStatus(ListView list, String lid, String status) throws InterruptedException {
        waitFor(lid + " shows " + status,
                () -> row(list, lid) != null && status.equals(text(row(list, lid), R.id.status_tv)));
    }

    /** Lets device threads work for a while, then runs what they posted to the main looper. */
    public static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (paused mode) while device threads work, until cond holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        waitFor(what, 10000, 50, false, cond);
    }

    /**
     * The same for up to millis, looking every pollMillis; with clock, the looper's clock moves on
     * by pollMillis each round, keeping pace with real time.
     */
    public static void waitFor(String what, long millis, long pollMillis, boolean clock, BooleanSupplier cond)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            if (clock) {
                // With clock set, delayed posts due within pollMillis also run, since the looper's
                // clock moves on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pollMillis));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (cond.getAsBoolean()) {
                return;
            }
            // cond is checked once more on the round that passes the deadline, before the failure.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(pollMillis);
        }
    }
}

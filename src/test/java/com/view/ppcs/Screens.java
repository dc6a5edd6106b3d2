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
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.standin.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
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
        DeviceDB.deviceDB = null;
        DeviceManger.deviceList.clear();
        pushCalls.clear();
        // the app's start-up thread makes the push manager: take the one it keeps
        waitFor("the push manager is made", () -> DpsTokenManager.instance != null);
        DpsTokenManager.instance.pushSender = new PushCommandSender() {
            @Override
            public void sendCommand(String action, String did, String token, String channel) {
                if (did != null && DpsTokenManager.dpsChannel.equals(channel)) {
                    pushCalls.add(action + " " + did);
                }
            }
        };
    }

    /**
     * Serves the cameras (DID, password, ...) on the manifest's port. Cameras on the phone's LAN
     * answer its LAN search; others are reached through the P2P server only.
     */
    public static CameraStandIn startStandIn(boolean onLan, String... didsAndPasswords) throws Exception {
        Map<String, String> passwords = new LinkedHashMap<String, String>();
        for (int i = 0; i < didsAndPasswords.length; i += 2) {
            passwords.put(didsAndPasswords[i], didsAndPasswords[i + 1]);
        }
        // a stand-in stopped just before holds its port until its accept thread has woken
        for (int tries = 0; ; tries++) {
            try {
                return CameraStandIn.start(CameraStandIn.DEFAULT_PORT, onLan ? CameraStandIn.DEFAULT_LAN_PORT : 0,
                        passwords);
            } catch (BindException e) {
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
        parent.restart();
        shadowOf(parent.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        parent.resume();
        child.stop().destroy();
    }

    /** Position of the list's row whose id_tv shows the lid, or -1. */
    public static int position(ListView list, String lid) {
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

    /** Runs the main looper (paused mode) while device threads work, until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            settle(50);
        }
    }
}

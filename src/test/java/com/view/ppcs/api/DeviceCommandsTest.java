package com.view.ppcs.api;

import static org.junit.Assert.assertEquals;
import static com.view.ppcs.Screens.waitFor;

import com.google.gson.Gson;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device's calls that no screen makes yet: the camera stand-in's answers reach the settings callback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
    private static final String DID = "AHCC-100001-ABCDE";

    /**
     * The callback may add while reply iterates; a copy-on-write list lets both happen without a
     * ConcurrentModificationException.
     */
    private final List<String> replies = new CopyOnWriteArrayList<String>();
    private CameraStandIn standIn;

    @After
    public void tearDown() {
        Screens.stop(standIn);
    }

    @Test
    public void ptzAndLockCallsAnswerThroughSettingsCallback() throws Exception {
        standIn = Screens.storeAndServe(DID, "door-pwd");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the login", () -> DeviceManger.getDevice(DID) != null
                && DeviceManger.getDevice(DID).getCmdResponse() != null);
        Device device = DeviceManger.getDevice(DID);
        // Set only after the login, so replies start with the commands sent below.
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(new ICmdResponse() {
            @Override
            public void onCmdResponseToUI(String did, String msg) {
                if (DID.equals(did)) {
                    replies.add(msg);
                }
            }
        });

        device.setPtz(2);
        assertEquals(0, reply(CmdData.CMD_PTZ).getResult());
        device.openLockVideo();
        assertEquals(101, reply(CmdData.CMD_OPEN_LOCK_VIDEO).getValue());
        device.openLock("123456");
        CmdData.Lock opened = reply(CmdData.CMD_OPEN_LOCK);
        assertEquals(0, opened.getResult());
        assertEquals(103, opened.getValue());
        // a new lock password: the old one no longer opens, the new one does
        device.updateLockPwd("123456", "lock-9876");
        assertEquals(0, reply(CmdData.CMD_UPDATE_LOCK_PWD).getResult());
        device.openLock("123456");
        // The old lock password now gets result −1.
        assertEquals(-1, reply(CmdData.CMD_OPEN_LOCK).getResult());
        device.openLock("lock-9876");
        assertEquals(0, reply(CmdData.CMD_OPEN_LOCK).getResult());
    }

    /** Waits for the camera's answer to cmd and takes it off the list. */
    private CmdData.Lock reply(String cmd) throws InterruptedException {
        // The lambda cannot assign a local, so the match is passed out through this list;
        // found.add returns true, which ends the wait.
        List<CmdData.Lock> found = new ArrayList<CmdData.Lock>();
        waitFor(cmd, () -> {
            for (String reply : replies) {
                CmdData.Lock lock = new Gson().fromJson(reply, CmdData.Lock.class);
                if (cmd.equals(lock.getCmd())) {
                    // Removing the matched reply lets a later reply for the same command find the
                    // next answer rather than this one.
                    replies.remove(reply);
                    return found.add(lock);
                }
            }
            return false;
        });
        return found.get(0);
    }
}

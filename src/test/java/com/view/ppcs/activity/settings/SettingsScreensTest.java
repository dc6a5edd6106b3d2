package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The camera settings screens against the camera stand-in: each opened from the device list's gear
 * on an online camera, each setting sent to the camera, kept there and read back on reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private static final String DID = "AHCC-100001-ABCDE";
    private static final String PWD = "door-pwd";
    /**
     * Checkbox keys on TfActivity; the tests expect each to start checked and to be off after one
     * click.
     */
    private static final String[] TF_SWITCHES = {"sd_loop_checkbox_preference", "sd_auto_checkbox_preference",
            "sd_alarm_checkbox_preference", "sd_audio_checkbox_preference"};
    /**
     * Checkbox keys on AlarmActivity, with the same checked-then-cleared expectation as
     * TF_SWITCHES.
     */
    private static final String[] ALARM_SWITCHES = {"alarm_push_checkbox_preference",
            "alarm_audio_checkbox_preference", "alarm_osd_checkbox_preference"};

    private CameraStandIn standIn;
    private ActivityController<MainActivity> main;
    /**
     * Set by openSettings; openFromSettings, close and rebootOrReset all act on the screen held
     * here.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * The logged-in camera; tests clear its command response to detect the next login.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        standIn = Screens.storeAndServe(DID, PWD);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The login counts as done only when the device exists and carries a command response;
        // result 0 on the next lines means the camera accepted the password.
        waitFor("the camera logs in", () -> DeviceManger.getDevice(DID) != null
                && DeviceManger.getDevice(DID).getCmdResponse() != null);
        device = DeviceManger.getDevice(DID);
        assertEquals(0, device.getCmdResponse().getResult());
    }

    @After
    public void tearDown() {
        // Only a device no longer in DeviceManger.deviceList, as after the delete test, is
        // disconnected here; a listed one is left as it is.
        if (device != null && !DeviceManger.deviceList.contains(device)) {
            device.disconnect();
        }
        Screens.stop(standIn);
    }

    @Test
    public void settingsScreenShowsCameraAndRebootsResetsDeletes() throws Exception {
        SettingsActivity screen = openSettings();
        assertEquals(screen.getString(R.string.devlist_action_setting), text(screen.findViewById(R.id.title)));
        // The version summary is filled only once the camera answers, so it is polled rather than
        // read once.
        waitFor("the version", () -> "V2.1.0-standin".equals(summary(screen, "ver_preference")));
        assertEquals(device.getLid(), summary(screen, "device_id_preference"));

        clickPreference(screen, "device_id_preference");
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(device.getLid(), text(qr.findViewById(R.id.id_tv)));
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_iv)).getDrawable());
        qr.dismiss();

        String[] keys = {"device_wifi_preference", "device_ir_preference", "tf_preference", "accpwd_preference",
                "alarm_preference"};
        Class<?>[] screens = {WifiActivity.class, IrActivity.class, TfActivity.class, AccPwdActivity.class,
                AlarmActivity.class};
        // Each of the five rows must start its own screen with index 0, the position of the single
        // stored camera.
        for (int i = 0; i < keys.length; i++) {
            clickPreference(screen, keys[i]);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(0, intent.getIntExtra("index", -1));
        }

        // AppointDev state 1 (reboot), then 2 (reset): the camera's reply brings the success dialog,
        // whose OK reconnects and closes
        rebootOrReset(screen, "device_reboot_preference", R.string.dev_setting_reboot_tip,
                R.string.dev_setting_reboot_succeed);
        // rebootOrReset destroyed the previous settings screen and resumed main, so a fresh one is
        // opened for the reset.
        rebootOrReset(openSettings(), "device_restore_preference", R.string.dev_setting_reset_tip,
                R.string.dev_setting_reset_success);

        SettingsActivity deleteScreen = openSettings();
        confirm(deleteScreen, "device_delete_preference", R.string.devlist_action_delete_tip);
        assertTrue(deleteScreen.isFinishing());
        // The delete removes the camera both from the manager's list and from the database.
        assertNull(DeviceManger.getDevice(DID));
        assertFalse(DeviceDB.getInstance(deleteScreen).isExistDevice(DID));
    }

    @Test
    public void wifiListPasswordDialogAndCameraAnswer() throws Exception {
        openSettings();
        ActivityController<WifiActivity> wifi = openFromSettings("device_wifi_preference", WifiActivity.class);
        WifiActivity screen = wifi.get();
        // Four rows: three scanned networks and the trailing "other" row at position 3, which has
        // no level icon.
        waitFor("the scan list", () -> screen.wifiLv.getAdapter().getCount() == 4);
        assertEquals("Home-WiFi", text(screen.connectedTv));
        assertWifiRow(screen, 0, "Home-WiFi", R.mipmap.wifilevel_3);
        assertWifiRow(screen, 2, "Guest", R.mipmap.wifilevel_2);
        assertWifiRow(screen, 3, screen.getString(R.string.dev_setting_wifi_other), R.color.translucent);

        // Row 1 is the Office network; its dialog opens with the SSID already filled.
        screen.wifiLv.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Office", text(dialog.findViewById(R.id.ssid_et)));
        EditText password = (EditText) dialog.findViewById(R.id.password_et);
        // A five-character password is refused on the phone with a toast, and the dialog stays
        // open.
        password.setText("short");
        dialog.findViewById(R.id.ok_btn).performClick();
        assertToast(R.string.settings_wifi_pwd_short);
        assertTrue(dialog.isShowing());

        // the eye on the right shows the password, a second tap hides it again
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tapRightIcon(password);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        tapRightIcon(password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        password.setText("office-pass");
        dialog.findViewById(R.id.ok_btn).performClick();
        waitFor("the camera takes the network", screen::isFinishing);
        assertToast(R.string.global_operation_succeed);
        assertEquals("office-pass", standIn.getSettings(DID).getAsJsonObject("dev").get("wifipwd").getAsString());
        close(wifi);

        // reopened on the new network; another network with no name: the camera refuses it
        WifiActivity again = openFromSettings("device_wifi_preference", WifiActivity.class).get();
        waitFor("the scan list", () -> again.wifiLv.getAdapter().getCount() == 4);
        assertEquals("Office", text(again.connectedTv));
        // The "other" row opens the dialog with an empty SSID, which the camera refuses, so the
        // screen stays open.
        again.wifiLv.performItemClick(null, 3, 3);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("", text(dialog.findViewById(R.id.ssid_et)));
        ((EditText) dialog.findViewById(R.id.password_et)).setText("some-pass");
        dialog.findViewById(R.id.ok_btn).performClick();
        waitForToast(R.string.global_operation_failed);
        assertFalse(again.isFinishing());
    }

    @Test
    public void irModeAndTimesRoundTrip() throws Exception {
        openSettings();
        ActivityController<IrActivity> ir = openFromSettings("device_ir_preference", IrActivity.class);
        IrActivity screen = ir.get();
        waitFor("the LED info", () -> "18:00".equals(text(screen.startTimeTv)));
        assertEquals("23:59", text(screen.endTimeTv));
        assertEquals(View.GONE, screen.timerLl.getVisibility());

        screen.timerRl.performClick();
        assertEquals(View.VISIBLE, screen.timerLl.getVisibility());
        screen.startTimeRl.performClick();
        // The camera keeps the hour unpadded, so 7:05 is stored and shown back as "7:05", not
        // "07:05".
        pickTime(7, 5);
        screen.endTimeRl.performClick();
        pickTime(22, 30);
        screen.okBtn.performClick();
        assertTrue(screen.isFinishing());
        waitForKept("led", "{'control':1,'starttime':'7:05','endtime':'22:30'}");
        close(ir);

        IrActivity again = openFromSettings("device_ir_preference", IrActivity.class).get();
        waitFor("the LED info", () -> "7:05".equals(text(again.startTimeTv)));
        assertEquals("22:30", text(again.endTimeTv));
        assertEquals(View.VISIBLE, again.timerLl.getVisibility());
    }

    @Test
    public void tfCardSettingsFormatAndTimeOut() throws Exception {
        openSettings();
        ActivityController<TfActivity> tf = openFromSettings("tf_preference", TfActivity.class);
        TfActivity screen = tf.get();
        waitFor("the card info", () -> "30436 MB".equals(summary(screen, "sd_total_preference")));
        assertEquals("30418 MB", summary(screen, "sd_free_preference"));
        // Each switch is checked on arrival and one click clears it; the four zeros in the kept
        // JSON below come from these clicks.
        for (String key : TF_SWITCHES) {
            assertTrue(key, checked(screen, key));
            clickPreference(screen, key);
        }
        assertEquals(screen.getString(R.string.global_resolution_hd_unit), summary(screen, "sd_quality_list_preference"));
        assertEquals("5" + screen.getString(R.string.global_minute), summary(screen, "sd_cycle_list_preference"));
        // Index 1 in each list: quality goes from the HD to the BD label (videoRes 1), and the
        // cycle goes from 5 to 3 minutes, which the camera keeps in seconds as 3 × 60 = 180.
        chooseListItem(screen, "sd_quality_list_preference", 1);
        chooseListItem(screen, "sd_cycle_list_preference", 1);
        // the title bar's Back sends the whole state
        ((ViewGroup) screen.findViewById(R.id.title).getParent()).getChildAt(0).performClick();
        // Leaving through the title bar's Back is what sends the settings, so the screen must
        // finish before the kept JSON is polled.
        assertTrue(screen.isFinishing());
        waitForKept("tf", "{'state':1,'totalSpace':30436,'freeSpace':30418,'videoRes':1,'audio':0,'openRes':0,"
                + "'alarmRes':0,'loopRes':0,'videoCycle':180}");
        close(tf);

        TfActivity again = openFromSettings("tf_preference", TfActivity.class).get();
        waitFor("the card info", () -> ("3" + again.getString(R.string.global_minute))
                .equals(summary(again, "sd_cycle_list_preference")));
        for (String key : TF_SWITCHES) {
            assertFalse(key, checked(again, key));
        }
        assertEquals(again.getString(R.string.global_resolution_bd_unit), summary(again, "sd_quality_list_preference"));

        // format: the camera answers, the free space is read again
        confirm(again, "sd_format_preference", R.string.dev_setting_sd_format_tip);
        waitForToast(R.string.dev_setting_sd_format_success);
        // After a format the free space is read again and equals the total, 30436 MB.
        waitFor("the space is read again", () -> "30436 MB".equals(summary(again, "sd_free_preference")));

        // a camera that never answers: failure after the 60 s time-out of the looper clock
        standIn.leaveUnanswered(DID, CmdData.CMD_FOTMAT_CARD);
        confirm(again, "sd_format_preference", R.string.dev_setting_sd_format_tip);
        // After 59 s on the looper clock the latest toast is still the earlier success one; the
        // failure toast appears only at 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertToast(R.string.dev_setting_sd_format_success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertToast(R.string.dev_setting_sd_format_fail);
    }

    @Test
    public void accountPasswordChecksAndChange() throws Exception {
        openSettings();
        AccPwdActivity screen = openFromSettings("accpwd_preference", AccPwdActivity.class).get();

        // With all fields empty, OK shows no toast.
        screen.okBtn.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        // A mismatch between the new password and its confirmation is caught on the phone: the
        // toast is there at once, with no camera round trip.
        enterPasswords(screen, PWD, "new-pass1", "new-pass2");
        assertToast(R.string.global_password_confirm_tip);
        // A wrong old password is sent, and the camera's refusal leaves its stored password
        // unchanged.
        enterPasswords(screen, "wrong-old", "new-pass1", "new-pass1");
        waitForToast(R.string.dev_setting_acc_pwd_fail);
        assertEquals(PWD, standIn.getPassword(DID));

        enterPasswords(screen, PWD, "new-pass1", "new-pass1");
        waitFor("the camera takes the password", screen::isFinishing);
        assertToast(R.string.dev_setting_acc_pwd_success);
        assertEquals("new-pass1", standIn.getPassword(DID));
        // The database copy of the single stored camera is updated too, so later connections use
        // the new password.
        assertEquals("new-pass1", DeviceDB.getInstance(screen).getDeviceFormDatabase().get(0).getPwd());

        // the next connection logs in with the new password
        device.setCmdResponse(null);
        device.reConnect();
        waitFor("the camera logs in again", () -> device.getCmdResponse() != null);
        assertEquals(0, device.getCmdResponse().getResult());
    }

    @Test
    public void alarmSettingsRoundTripAndTimeCheck() throws Exception {
        openSettings();
        ActivityController<AlarmActivity> alarm = openFromSettings("alarm_preference", AlarmActivity.class);
        AlarmActivity screen = alarm.get();
        // The interval summary "60" shows that the camera's alarm settings have arrived.
        waitFor("the alarm info", () -> "60".equals(summary(screen, "alarm_interval_checkbox_preference")));
        for (String key : ALARM_SWITCHES) {
            assertTrue(key, checked(screen, key));
            clickPreference(screen, key);
        }
        assertFalse(checked(screen, "alarm_timer_checkbox_preference"));
        // The start-time row is absent until the timer checkbox is on.
        assertNull(screen.findPreference("alarm_timer_start_preference"));
        assertEquals("Medium", summary(screen, "alarm_level_list_preference"));

        // Index 2 selects "High", kept by the camera as sensitivity 2.
        chooseListItem(screen, "alarm_level_list_preference", 2);
        clickPreference(screen, "alarm_interval_checkbox_preference");
        ((EditTextPreference) screen.findPreference("alarm_interval_checkbox_preference")).getEditText().setText("90");
        // The edited interval 90 is kept as goptime 90.
        clickOk(ShadowDialog.getLatestDialog());
        clickPreference(screen, "alarm_timer_checkbox_preference");
        clickPreference(screen, "alarm_timer_start_preference");
        // An end of 06:15 before a start of 20:30 is refused with a toast, and the screen stays
        // open.
        pickTime(20, 30);
        clickPreference(screen, "alarm_timer_end_preference");
        pickTime(6, 15);
        clickPreference(screen, "button_ok_preference");
        assertToast(R.string.dev_setting_alarm_time_invalid);
        assertFalse(screen.isFinishing());

        clickPreference(screen, "alarm_timer_end_preference");
        pickTime(23, 5);
        clickPreference(screen, "button_ok_preference");
        assertTrue(screen.isFinishing());
        // time 1 comes from the timer checkbox; audio, osd and putalarm are 0 because the three
        // switches were cleared.
        waitForKept("alarm", "{'time':1,'audio':0,'osd':0,'putalarm':0,'sensitivity':2,'starttime':'20:30',"
                + "'endtime':'23:05','goptime':90}");
        close(alarm);

        AlarmActivity again = openFromSettings("alarm_preference", AlarmActivity.class).get();
        waitFor("the alarm info", () -> "90".equals(summary(again, "alarm_interval_checkbox_preference")));
        for (String key : ALARM_SWITCHES) {
            assertFalse(key, checked(again, key));
        }
        assertTrue(checked(again, "alarm_timer_checkbox_preference"));
        assertEquals("High", summary(again, "alarm_level_list_preference"));
        assertEquals("20:30", summary(again, "alarm_timer_start_preference"));
        assertEquals("23:05", summary(again, "alarm_timer_end_preference"));
    }

    @Test
    public void screensTakeNoEditBeforeTheCameraAnswers() throws Exception {
        // The three read commands go unanswered, so none of the screens ever receives the camera's
        // state.
        for (String cmd : new String[] {CmdData.CMD_GETDEVTF, CmdData.CMD_GET_ALARMINFO, CmdData.CMD_GET_LEDINFO}) {
            standIn.leaveUnanswered(DID, cmd);
        }
        openSettings();
        ActivityController<TfActivity> tf = openFromSettings("tf_preference", TfActivity.class);
        for (String key : TF_SWITCHES) {
            boolean was = checked(tf.get(), key);
            clickPreference(tf.get(), key);
            // Without the camera's state a click must leave each switch as it was.
            assertEquals(key, was, checked(tf.get(), key));
        }
        close(tf);

        ActivityController<AlarmActivity> alarm = openFromSettings("alarm_preference", AlarmActivity.class);
        clickPreference(alarm.get(), "alarm_audio_checkbox_preference");
        clickPreference(alarm.get(), "alarm_timer_start_preference");
        // No time picker opens, and below, OK neither finishes the screen nor shows a toast.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        clickPreference(alarm.get(), "button_ok_preference");
        assertFalse(alarm.get().isFinishing());
        close(alarm);

        IrActivity ir = openFromSettings("device_ir_preference", IrActivity.class).get();
        ir.timerRl.performClick();
        ir.startTimeRl.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ir.okBtn.performClick();
        assertFalse(ir.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Confirms the action, waits for the camera's success dialog, then checks that its OK closes
     * the screen and that the camera logs in again.
     */
    private void rebootOrReset(SettingsActivity screen, String key, int tip, int succeed) throws Exception {
        confirm(screen, key, tip);
        String expected = screen.getString(succeed);
        waitFor("the dialog " + expected,
                () -> expected.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
        // The old response is cleared before OK so the wait below can tell the new login from the
        // earlier one.
        device.setCmdResponse(null);
        clickOk(ShadowDialog.getLatestDialog());
        assertTrue(screen.isFinishing());
        waitFor("the camera logs in again", () -> device.getCmdResponse() != null);
        assertEquals(0, device.getCmdResponse().getResult());
        // Tears down the settings screen and resumes main so the next openSettings starts again
        // from the device list.
        settings.pause().stop().destroy();
        main.resume();
    }

    /** Taps the gear of the camera's row in the device list. */
    private SettingsActivity openSettings() {
        // A fresh view of row 0 is built, and its gear is clicked to start SettingsActivity.
        ListView list = (ListView) main.get().findViewById(R.id.device_lv);
        list.getAdapter().getView(0, null, list).findViewById(R.id.setting_iv).performClick();
        settings = open(main, SettingsActivity.class);
        return settings.get();
    }

    /**
     * Needs settings from an earlier openSettings, since the row is clicked on that screen.
     */
    private <T extends Activity> ActivityController<T> openFromSettings(String key, Class<T> type) {
        clickPreference(settings.get(), key);
        return open(settings, type);
    }

    /** Starts the screen the opener asked for, the opener paused below it. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> opener, Class<T> type) {
        // The started intent is used to build the new screen, so extras such as index reach it
        // unchanged.
        Intent intent = shadowOf(opener.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        opener.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The finished screen goes away and the settings screen is on top again. */
    private void close(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        settings.resume();
    }

    /** Waits until the camera keeps the settings group as expected (JSON, ' for "). */
    private void waitForKept(String group, String expected) throws InterruptedException {
        // Single quotes become double quotes, so {'control':1} turns into {"control":1}; the match
        // is on JsonObject.toString, so key order and spacing must be exact.
        String json = expected.replace('\'', '"');
        waitFor("the camera keeps " + json, () -> json.equals(standIn.getSettings(DID).getAsJsonObject(group).toString()));
    }

    /**
     * Finds the adapter position whose Preference has the key, clicks a freshly built row view
     * there and idles the main looper so that any dialog or started screen exists before
     * returning; an absent key fails the test.
     */
    private static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference row " + key);
    }

    /** Clicks the preference, checks the confirmation's text and confirms. */
    private static void confirm(PreferenceActivity activity, String key, int message) {
        clickPreference(activity, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), text(dialog.findViewById(android.R.id.message)));
        clickOk(dialog);
    }

    /**
     * The preference's dialog list is clicked at the given position, then the looper is idled so
     * the choice is applied.
     */
    private static void chooseListItem(PreferenceActivity activity, String key, int index) {
        clickPreference(activity, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(int hour, int minute) {
        // The picker must be the latest dialog, so the row that opens it has to be clicked just
        // before.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        clickOk(dialog);
    }

    /** The positive button (button1 in both the platform's and AppCompat's dialogs). */
    private static void clickOk(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterPasswords(AccPwdActivity screen, String old, String fresh, String confirm) {
        screen.oldPwdEt.setText(old);
        screen.newPwdEt.setText(fresh);
        screen.confirmPwdEt.setText(confirm);
        screen.okBtn.performClick();
    }

    private static void assertWifiRow(WifiActivity screen, int position, String ssid, int levelIcon) {
        View row = screen.wifiLv.getAdapter().getView(position, null, screen.wifiLv);
        assertEquals(ssid, text(row.findViewById(R.id.wifi_id_tv)));
        ImageView level = (ImageView) row.findViewById(R.id.wifi_level_iv);
        // The level is checked through the resource id the background was created from; the
        // "other" row uses R.color.translucent.
        assertEquals(levelIcon, shadowOf(level.getBackground()).getCreatedFromResId());
    }

    /** A tap on the right-hand compound drawable of the laid-out field. */
    private static void tapRightIcon(EditText field) {
        // Idles first so the field is laid out and has real sizes. x is the middle of the right
        // drawable area: for a width of 300, total right padding of 60 and padding of 10, x = 300
        // − 70 / 2 = 265, between 240 and 290.
        shadowOf(Looper.getMainLooper()).idle();
        float x = field.getWidth() - (field.getTotalPaddingRight() + field.getPaddingRight()) / 2f;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, field.getHeight() / 2f, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
    }

    private static String summary(PreferenceActivity activity, String key) {
        // String.valueOf turns a missing summary into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    private static boolean checked(PreferenceActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void assertToast(int text) {
        // Only the latest toast is compared, so an earlier one with the same text also passes.
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void waitForToast(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor("the toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Screens.waitFor, looking every 20 ms. */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        Screens.waitFor(what, 10000, 20, false, cond);
    }
}

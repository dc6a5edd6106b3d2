/*
 * Preference screen that shows and edits a device's alarm settings. onCreate loads the pref_alarm
 * preferences, binds each one to the shared click and change listeners, registers as the settings
 * callback and asks the device for its alarm info. A reply containing CMD_GET_ALARMINFO goes
 * through the handler on the main thread, is parsed into alarmInfo and shown by refreshViews;
 * until then changes, time pickers and OK are ignored. Edits change alarmInfo in memory only, and
 * OK sends the whole object to the device after the time range check.
 */
package com.view.ppcs.activity.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.UiUtil;

public class AlarmActivity extends AppCompatPreferenceActivity implements ICmdResponse {

    /**
     * The four checkboxes mirror 0/1 flags in alarmInfo: time, audio, putalarm and osd.
     */
    private CheckBoxPreference timerCheckbox;
    private CheckBoxPreference audioCheckbox;
    private CheckBoxPreference pushCheckbox;
    private CheckBoxPreference osdCheckbox;

    private ListPreference levelPreference;
    private Preference timerStartPreference;
    private Preference timerEndPreference;

    private Preference okPreference;
    private Preference cancelPreference;
    private EditTextPreference intervalPreference;

    /**
     * Null until the device's reply is parsed; every edit writes into this object, which OK sends
     * whole.
     */
    private CmdData.AlarmInfo alarmInfo;
    private Device device;
    private int index;

    /**
     * Both listeners go on every bound preference, and each listener chooses its branch by key, so
     * a key it does not test does nothing.
     */
    private Preference bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        preference.setOnPreferenceClickListener(onClickListener);
        return preference;
    }

    /**
     * Returns false for every key, so the preference's own click handling still runs, e.g. the
     * interval dialog and the level list.
     */
    private Preference.OnPreferenceClickListener onClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("alarm_timer_start_preference")) {
                showTimePicker(0);
            }
            if (preference.getKey().equals("alarm_timer_end_preference")) {
                showTimePicker(1);
            }
            if (preference.getKey().equals("button_ok_preference")) {
                // The new settings are sent only once the device's alarm info has arrived and when
                // the start time is not later than the end time. The success toast is shown before
                // the send, not after a device reply.
                if (alarmInfo != null && validateTimeRange()) {
                    UiUtil.showToast(AlarmActivity.this, getString(R.string.global_operation_succeed));
                    device.setAlarmInfo(alarmInfo);
                    finish();
                }
            }
            if (preference.getKey().equals("button_cancel_preference")) {
                finish();
            }
            return false;
        }
    };


    /**
     * timeType 0 sets the start time and any other value sets the end time. The picker opens at
     * 0:00 in 24-hour mode. Minutes are zero-padded and hours are not, e.g. 7, 5 gives "7:05" and
     * 14, 30 gives "14:30". No picker opens before the device's alarm info has arrived.
     */
    private void showTimePicker(final int timeType) {
        if (alarmInfo == null) return;
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                String showFormat;
                String showFormat1;

                if (minute < 10) {
                    showFormat = hour + ":" + "0" + minute;
                    if (timeType != 0) {
                        showFormat1 = hour + ":" + "0" + minute;
                        alarmInfo.setEndtime(showFormat1);
                        timerEndPreference.setSummary(showFormat1);
                    } else {
                        alarmInfo.setStarttime(showFormat);
                        timerStartPreference.setSummary(showFormat);
                    }
                } else {
                    showFormat1 = hour + ":" + minute;
                    if (timeType != 0) {
                        alarmInfo.setEndtime(showFormat1);
                        timerEndPreference.setSummary(showFormat1);
                    } else {
                        alarmInfo.setStarttime(showFormat1);
                        timerStartPreference.setSummary(showFormat1);
                    }

                }
            }
        }, 0, 0, true).show();

    }

    /**
     * Times are compared as numbers with the colon removed: "7:05" gives 705 and "14:30" gives
     * 1430, so this passes; "22:00" against "6:00" gives 2200 > 600 and fails. Equal times pass. A
     * summary that is not digits with one colon makes Integer.valueOf throw.
     */
    private boolean validateTimeRange() {
        String start = timerStartPreference.getSummary().toString();
        String end = timerEndPreference.getSummary().toString();

        if (Integer.valueOf(start.replace(":", "")) > Integer.valueOf(end.replace(":", ""))) {
            UiUtil.showToast(AlarmActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        } else {
            return true;
        }
    }


    /**
     * 一个Preference改变时调用此函数
     */
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // No change is taken before the device's alarm info has arrived.
            if (alarmInfo == null) return false;
            String stringValue = value.toString();
            if (preference.getKey().equals("alarm_interval_checkbox_preference")) {
                try {
                    int interval = Integer.valueOf(stringValue);
                    // Accepts 30 to 240 inclusive: "60" is stored as goptime 60 and shown, while
                    // "20" or "300" only shows a toast. Text that is not a number throws
                    // NumberFormatException, which the catch turns into the same toast.
                    if (interval < 30 || interval > 240) {
                        UiUtil.showToast(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                    } else {
                        intervalPreference.setSummary(stringValue);
                        alarmInfo.setGoptime(Integer.valueOf(stringValue));
                    }
                } catch (Exception e) {
                    UiUtil.showToast(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                    e.printStackTrace();
                }
            }

            if (preference.getKey().equals("alarm_timer_checkbox_preference")) {
                // isChecked() still returns the state from before this change
                boolean isChecked = ((CheckBoxPreference) preference).isChecked();

                PreferenceCategory category = (PreferenceCategory) findPreference("alarm_timer_category");

                // The old state was unchecked, so the box is being turned on: the start and end
                // rows are shown and time is set to 1; turning it off removes them and sets 0.
                if (!isChecked) {
                    category.addPreference(timerStartPreference);
                    category.addPreference(timerEndPreference);
                    alarmInfo.setTime(1);
                } else {
                    category.removePreference(timerStartPreference);
                    category.removePreference(timerEndPreference);
                    alarmInfo.setTime(0);
                }
            }

            if (preference.getKey().equals("alarm_audio_checkbox_preference")) {
                boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                // Same inversion: an unchecked old state means audio is being turned on, so 1 is
                // stored.
                if (!isChecked) {
                    alarmInfo.setAudio(1);
                } else {
                    alarmInfo.setAudio(0);
                }
            }

            if (preference.getKey().equals("alarm_push_checkbox_preference")) {
                boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                if (!isChecked) {
                    alarmInfo.setPutalarm(1);
                } else {
                    alarmInfo.setPutalarm(0);
                }
            }

            if (preference.getKey().equals("alarm_osd_checkbox_preference")) {
                boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                if (!isChecked) {
                    alarmInfo.setOsd(1);
                } else {
                    alarmInfo.setOsd(0);
                }
            }


            if (preference.getKey().equals("alarm_level_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entry values, which clears
                // the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0
                        ? listPreference.getEntries()[index]
                        : null);
                // The value string itself is stored as the sensitivity number, so it must parse as
                // an integer.
                alarmInfo.setSensitivity(Integer.valueOf(stringValue));
            }
            return true;
        }
    };


    private void refreshViews() {
        if (alarmInfo == null) return;

        // A flag of 1 shows checked; any other value shows unchecked.
        timerCheckbox.setChecked(alarmInfo.getTime() == 1);
        audioCheckbox.setChecked(alarmInfo.getAudio() == 1);
        pushCheckbox.setChecked(alarmInfo.getPutalarm() == 1);
        osdCheckbox.setChecked(alarmInfo.getOsd() == 1);

        timerStartPreference.setSummary(alarmInfo.getStarttime());
        timerEndPreference.setSummary(alarmInfo.getEndtime());
        intervalPreference.setSummary("" + alarmInfo.getGoptime());

        // The sensitivity is used directly as an index into the title array and the list's
        // entries, e.g. 0 picks the first title; it must be within both arrays.
        levelPreference.setSummary(getResources().getStringArray(R.array.pref_level_list_titles)[alarmInfo.getSensitivity()]);
        levelPreference.setValueIndex(alarmInfo.getSensitivity());

        // With the timer off, the start and end rows are hidden, as the checkbox handler does when
        // the timer is turned off.
        if (alarmInfo.getTime() == 0) {
            PreferenceCategory category = (PreferenceCategory) findPreference("alarm_timer_category");
            category.removePreference(timerStartPreference);
            category.removePreference(timerEndPreference);
        }
    }

    /**
     * Each cast fails if the preference for that key in pref_alarm is of another type.
     */
    private void initPreferences() {
        setTitleText(getString(R.string.dev_setting_alarm));
        timerCheckbox = (CheckBoxPreference) bindPreference(findPreference("alarm_timer_checkbox_preference"));
        audioCheckbox = (CheckBoxPreference) bindPreference(findPreference("alarm_audio_checkbox_preference"));
        pushCheckbox = (CheckBoxPreference) bindPreference(findPreference("alarm_push_checkbox_preference"));
        osdCheckbox = (CheckBoxPreference) bindPreference(findPreference("alarm_osd_checkbox_preference"));
        levelPreference = (ListPreference) bindPreference(findPreference("alarm_level_list_preference"));
        intervalPreference = (EditTextPreference) bindPreference(findPreference("alarm_interval_checkbox_preference"));
        timerStartPreference = bindPreference(findPreference("alarm_timer_start_preference"));
        timerEndPreference = bindPreference(findPreference("alarm_timer_end_preference"));
        okPreference = bindPreference(findPreference("button_ok_preference"));
        cancelPreference = bindPreference(findPreference("button_cancel_preference"));
    }

    /**
     * A missing extra picks device 0; the alarm info is not returned here but comes back through
     * onCmdResponseToUI.
     */
    private void loadAlarmInfo() {
        index = getIntent().getIntExtra("index", 0);
        device = DeviceManger.deviceList.get(index);
        device.getAlarmInfo();
    }

    /**
     * Created during construction, so parsing and view updates run on the main thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                String jsonResult = (String) msg.obj;
                Gson gson = new Gson();
                alarmInfo = gson.fromJson(jsonResult, CmdData.AlarmInfo.class);
                refreshViews();
            }
            return false;
        }
    });

    public void back(View v) {
        finish();
    }

    @Override
    public void onCmdResponseToUI(String devId, String jsonResult) {
        // Only replies whose JSON text contains CMD_GET_ALARMINFO go on to the handler; all other
        // replies are ignored.
        if (jsonResult.contains(CmdData.CMD_GET_ALARMINFO)) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = jsonResult;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_alarm);
        // This class does not extend BaseActivity, so it pushes itself onto ActivityStack here.
        ActivityStack.getInstance().push(this);

        setContentView(R.layout.activity_setting_alarm);
        // initPreferences must run after addPreferencesFromResource, or findPreference finds
        // nothing.
        initPreferences();
        // The callback is registered before loadAlarmInfo sends its request, so the reply is
        // routed to this screen.
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
        loadAlarmInfo();
    }

    /**
     * 返回键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After finishing, the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // Registered again on every resume, so replies reach this screen whenever it returns to
        // the front.
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
        super.onResume();
    }

}

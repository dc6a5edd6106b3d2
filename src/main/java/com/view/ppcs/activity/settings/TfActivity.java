/*
 * Shows and edits the TF card recording settings of one device chosen by the "index" extra.
 * onCreate binds the preferences, registers for command replies and requests the card info; each
 * reply other than a format reply replaces tfInfo and is posted to the handler, which redraws the
 * screen through refreshTfUi. User edits only change tfInfo through the change listener, and the
 * whole object is sent back once by saveTfInfo when the screen is left through back or the back
 * key. Formatting sends a command, shows a progress spinner and queues a 60 second fallback result
 * of -1, which the handler treats as a failure unless the device's reply comes first.
 */
package com.view.ppcs.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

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

/**
 * TF card settings of a single device
 */
public class TfActivity extends AppCompatPreferenceActivity implements
        ICmdResponse {

    private String                logTag                = "guo..TfActivity.";
    /**
     * Looked up once in onCreate from deviceIndex in DeviceManger.deviceList.
     */
    private Device                device;
    /**
     * This holds the last TF state received from the device. It is null until the first reply
     * arrives, and no edit is taken before then; every later edit changes this object directly.
     */
    private CmdData.DevTfInfo     tfInfo;
    /**
     * Position from the "index" extra, defaulting to 0.
     */
    private int                   deviceIndex;
    /**
     * The four recording flags; each shows as checked when its tfInfo field equals 1.
     */
    private CheckBoxPreference    loopRecordPreference;
    private CheckBoxPreference    autoRecordPreference;
    private CheckBoxPreference    alarmRecordPreference;
    private Preference            formatPreference;

    private CheckBoxPreference    audioPreference;
    /**
     * Display-only entries whose summaries show card size, free space or a card state message.
     */
    private Preference            totalSpacePreference;
    private Preference            freeSpacePreference;
    /**
     * The two list values are numbers written into tfInfo as videoRes and videoCycle.
     */
    private ListPreference        qualityPreference;
    private ListPreference        cyclePreference;
    /**
     * Handler codes: a redraw after a TF info reply, and a format result carrying its state in
     * msg.obj.
     */
    private final int             msgRefresh            = 1;
    private final int             msgFormatResult = 2;
    private AlertDialog                    dialog;
    private AlertDialog.Builder               dialogBuilder;

    /**
     * Maps user edits onto tfInfo; the framework calls this before it stores the new value, and
     * nothing is sent to the device until saveTfInfo.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                                                                               @Override
                                                                               public boolean onPreferenceChange(
                                                                                       Preference preference,
                                                                                       Object value) {
                                                                                   // Before the first reply there is nothing to edit,
                                                                                   // and returning false rejects the change so the
                                                                                   // control keeps its old state.
                                                                                   if (tfInfo == null) {
                                                                                       return false;
                                                                                   }
                                                                                   String stringValue = value
                                                                                           .toString();

                                                                                   // The listener runs before the checkbox takes its
                                                                                   // new state, so isChecked() still gives the old one:
                                                                                   // an unchecked box being turned on reads false and
                                                                                   // stores 1, which refreshTfUi shows as checked.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_auto_checkbox_preference")) {
                                                                                       CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                                                                                       boolean isOpen = checkBoxPreference
                                                                                               .isChecked();
                                                                                       if (!isOpen) {
                                                                                           tfInfo.setOpenRes(1);
                                                                                       } else {
                                                                                           tfInfo.setOpenRes(0);
                                                                                       }
                                                                                   }

                                                                                   // Same inversion as above for the alarm recording
                                                                                   // flag.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_alarm_checkbox_preference")) {
                                                                                       CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                                                                                       boolean isOpen = checkBoxPreference
                                                                                               .isChecked();
                                                                                       if (!isOpen) {
                                                                                           tfInfo.setAlarmRes(1);
                                                                                       } else {
                                                                                           tfInfo.setAlarmRes(0);
                                                                                       }
                                                                                   }

                                                                                   // Same inversion for audio; the log shows the state
                                                                                   // before the change.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_audio_checkbox_preference")) {
                                                                                       CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                                                                                       boolean isOpen = checkBoxPreference
                                                                                               .isChecked();
                                                                                       Log.d(logTag,"audio isCheck="+isOpen);
                                                                                       if (!isOpen) {
                                                                                           tfInfo.setAudio(1);
                                                                                       } else {
                                                                                           tfInfo.setAudio(0);
                                                                                       }
                                                                                   }

                                                                                   // Same inversion for loop recording.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_loop_checkbox_preference")) {
                                                                                       CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                                                                                       boolean isOpen = checkBoxPreference
                                                                                               .isChecked();
                                                                                       if (!isOpen) {
                                                                                           tfInfo.setLoopRes(1);
                                                                                       } else {
                                                                                           tfInfo.setLoopRes(0);
                                                                                       }
                                                                                   }

                                                                                   // The chosen value string is parsed as the new
                                                                                   // videoRes, e.g. value "1" sets videoRes to 1; the
                                                                                   // summary shows the matching entry label, or none if
                                                                                   // the value is not in the list.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_quality_list_preference")) {
                                                                                       ListPreference listPreference = (ListPreference) preference;
                                                                                       int index = listPreference
                                                                                               .findIndexOfValue(stringValue);
                                                                                       preference
                                                                                               .setSummary(index >= 0 ? listPreference
                                                                                                       .getEntries()[index]
                                                                                                       : null);
                                                                                       tfInfo.setVideoRes(Integer
                                                                                               .valueOf(stringValue));
                                                                                   }

                                                                                   // The cycle value is stored as given; refreshTfUi
                                                                                   // later shows it divided by 60 as minutes, so a
                                                                                   // value of "300" reads as 5.
                                                                                   if (preference
                                                                                           .getKey()
                                                                                           .equals("sd_cycle_list_preference")) {
                                                                                       ListPreference listPreference = (ListPreference) preference;
                                                                                       int index = listPreference
                                                                                               .findIndexOfValue(stringValue);
                                                                                       preference
                                                                                               .setSummary(index >= 0 ? listPreference
                                                                                                       .getEntries()[index]
                                                                                                       : null);
                                                                                       tfInfo.setVideoCycle(Integer
                                                                                               .valueOf(stringValue));
                                                                                   }
                                                                                   
                                                                                   // Returning true lets the preference store the new
                                                                                   // value.
                                                                                   return true;
                                                                               }

                                                                           };

    /**
     * Created with the activity on the main thread, so replies posted from onCmdResponseToUI
     * update the preferences and toasts on that thread.
     */
    Handler               handler               = new Handler(
                                                                new Handler.Callback() {
																	
																	@Override
																	public boolean handleMessage(Message msg) {
																		switch (msg.what) {
	                                                                    case msgRefresh:
	                                                                        refreshTfUi();
	                                                                        break;
	                                                                        
	                                                                    case msgFormatResult: {
	                                                                         // obj is either the state from the device's format
	                                                                         // reply or the -1 queued as a timeout; only 0 counts
	                                                                         // as success.
	                                                                         int  formatResult = (int) msg.obj;
	                                                                         if (formatResult == 0) {
	                                                                         	UiUtil.showToast(TfActivity.this, getString(R.string.dev_setting_sd_format_success));
	                                                                         	// After a successful format the card info is
	                                                                         	// requested again, so the space figures refresh when
	                                                                         	// that reply arrives.
	                                                                         	loadTfInfo();
	                                                                         } else {
	                                                                         	UiUtil.showToast(TfActivity.this, getString(R.string.dev_setting_sd_format_fail));
	                                                                         }
	                                                                         // Whichever format result is handled first removes
	                                                                         // any other one still queued, such as the pending 60
	                                                                         // second fallback, so a timely reply is not followed
	                                                                         // by a failure toast.
	                                                                         handler.removeMessages(msgFormatResult);
	                                                                         UiUtil.dismissProgress();
	                                                                    	}
	                                                                        break;
	                                                                    }
	                                                                    return false;
																	}
																});

    /**
     * Attaches the shared change listener and a click listener that reacts only to the format
     * entry, and returns the same preference for casting.
     */
    private Preference bindPreference(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals("sd_format_preference")) {
                    showFormatDialog(CmdData.CMD_FOTMAT_CARD);
                }
                // Returning false leaves the click to the framework's default handling as well.
                return false;
            }
        });

        return preference;
    }

    /**
     * Marks the edited object as a set command and sends the whole of it; nothing is sent if no
     * info was ever received.
     */
    private void saveTfInfo() {
        if (tfInfo != null) {
            tfInfo.setCmd(CmdData.CMD_SETDEVTF);
            device.setTfInfo(tfInfo);
        }
    }

    /**
     * Copies tfInfo into the controls; the setChecked and setValueIndex calls made here do not run
     * the change listener, so redrawing does not alter tfInfo.
     */
    private void refreshTfUi() {
        if (tfInfo != null) {
            // State 0 shows "no card" and 2 shows a card error in both space entries; any other
            // state shows the reported sizes.
            if (tfInfo.getState() == 0) {
                totalSpacePreference.setSummary(R.string.dev_setting_sd_nocard);
                freeSpacePreference.setSummary(R.string.dev_setting_sd_nocard);
            } else if (tfInfo.getState() == 2) {
                totalSpacePreference
                        .setSummary(R.string.dev_setting_sd_card_error);
                freeSpacePreference
                        .setSummary(R.string.dev_setting_sd_card_error);
            } else {
                // Sizes are shown as reported with " MB" appended, e.g. 1024 becomes "1024 MB".
                totalSpacePreference.setSummary(tfInfo.getTotalSpace() + " "
                        + "MB");
                freeSpacePreference.setSummary(tfInfo.getFreeSpace() + " " + "MB");
            }

            autoRecordPreference.setChecked(tfInfo.getOpenRes() == 1);

            alarmRecordPreference.setChecked(tfInfo.getAlarmRes() == 1);

            loopRecordPreference.setChecked(tfInfo.getLoopRes() == 1);

            audioPreference.setChecked(tfInfo.getAudio() == 1);

            // Shows the cycle in whole minutes by integer division, e.g. 300 gives 5 and 90 gives
            // 1, followed by the minute text.
            cyclePreference.setSummary((tfInfo.getVideoCycle()/60) + getString(R.string.global_minute));
            String[] cycles = getResources().getStringArray(
                    R.array.sd_cycle_values);
            // Selects the list entry whose value string equals the cycle; if none does, the list's
            // selected value is left as it was.
            for (int i = 0; i < cycles.length; i++) {
                String cycle = cycles[i];
                if (cycle.equals(String.valueOf(tfInfo.getVideoCycle()))) {
                    cyclePreference.setValueIndex(i);
                    break;
                }
            }

            // A videoRes of 0 shows the HD label and any other value the other label.
            qualityPreference.setSummary(tfInfo.getVideoRes() == 0 ? R.string.global_resolution_hd_unit
                    : R.string.global_resolution_bd_unit);
            // videoRes is used directly as the entry index, so it must lie within the quality
            // list's range.
            qualityPreference.setValueIndex(tfInfo.getVideoRes());
        }
    }


    /**
     * Only the format command has a dialog; any other command string would show one with no
     * message and no buttons.
     */
    private void showFormatDialog(final String cmd) {
        dialogBuilder = new AlertDialog.Builder(this);
        if (cmd.equals(CmdData.CMD_FOTMAT_CARD)) {
            dialogBuilder.setMessage(R.string.dev_setting_sd_format_tip);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// The progress spinner stays up until the handler processes a format
                        	// result and dismisses it.
                        	UiUtil.showProgress(TfActivity.this, getString(R.string.wait));
                            device.formatCard();
                            //60秒後都還沒有收到裝置的回報，視為失敗
                            Message message = new Message();
                            message.what = msgFormatResult;
                            message.obj = -1;
                            handler.sendMessageDelayed(
									message, 1000 * 60);
                        }
                    }).setNegativeButton(R.string.global_cancel, null);
        }
        // A new builder each call keeps buttons from an earlier dialog from carrying over.
        dialog = dialogBuilder.create();
        dialog.show();
    }
    
    /**
     * Each key must exist in pref_tf, since findPreference returns null for a missing key; the
     * casts require checkbox and list entries in the XML.
     */
    private void initPreferences() {
        setTitleText(getString(R.string.dev_setting_sd_title));
        autoRecordPreference = (CheckBoxPreference) bindPreference(findPreference("sd_auto_checkbox_preference"));
        alarmRecordPreference = (CheckBoxPreference) bindPreference(findPreference("sd_alarm_checkbox_preference"));
        loopRecordPreference = (CheckBoxPreference) bindPreference(findPreference("sd_loop_checkbox_preference"));
        audioPreference = (CheckBoxPreference) bindPreference(findPreference("sd_audio_checkbox_preference"));
        totalSpacePreference = bindPreference(findPreference("sd_total_preference"));
        freeSpacePreference = bindPreference(findPreference("sd_free_preference"));
        formatPreference = bindPreference(findPreference("sd_format_preference"));
        cyclePreference = (ListPreference) bindPreference(findPreference("sd_cycle_list_preference"));
        qualityPreference = (ListPreference) bindPreference(findPreference("sd_quality_list_preference"));
    }

    /**
     * Only sends the request; the info arrives later through onCmdResponseToUI.
     */
    private void loadTfInfo() {
        device.getTfInfo();
    }

    /**
     * Leaving through here or the back key is what sends the edits; until then they exist only in
     * tfInfo.
     */
    public void back(View view) {
        saveTfInfo();
        finish();
    }

    /**
     * Tells the two reply kinds apart by a substring test on the raw JSON before parsing; any
     * reply without the format command text is taken as a full TF info object.
     */
    @Override
    public void onCmdResponseToUI(String did, String cmdFromADK) {
        if (cmdFromADK.contains(CmdData.CMD_FOTMAT_CARD)) {
        	CmdData.Response cmdBean = new Gson().fromJson(cmdFromADK,
                    CmdData.Response.class);
        	Message message = new Message();
			message.what = msgFormatResult;
			message.obj = cmdBean.getState();
			handler.sendMessage(message);
        } else {
            // Replacing the object drops any edits not yet sent with saveTfInfo.
            tfInfo = new Gson().fromJson(cmdFromADK,
                    CmdData.DevTfInfo.class);
            handler.sendEmptyMessage(msgRefresh);
        }
    }

    /**
     * Preferences are added before initPreferences looks them up, and the callback is registered
     * before loadTfInfo so the first reply reaches this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_tf);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_setting_tf);
        deviceIndex = getIntent().getIntExtra("index", 0);
        device = DeviceManger.deviceList.get(deviceIndex);
        initPreferences();
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
        loadTfInfo();
    }

    /**
     * The back key saves and finishes through back(null); the event then still goes on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registering again on resume directs replies to this screen whenever it returns to the front.
     */
    @Override
    public void onResume() {
        InterfaceManagerSettingsCallback.getInstance()
                .setSettingsCallback(this);
        super.onResume();
    }

}

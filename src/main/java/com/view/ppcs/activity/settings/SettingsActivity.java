/*
 * Shows the settings screen for one device, picked by its position in DeviceManger.deviceList,
 * which arrives in the "index" intent extra. onCreate loads the preference XML, binds each entry
 * through bindPreference, registers itself for command replies and asks the device for its info. A
 * click either opens a sub-screen with the same index or raises a confirmation dialog that sends
 * reboot, reset or delete. Device replies arrive in onCmdResponseToUI, are parsed with Gson and
 * posted to the handler, which fills in the version summary or shows a success dialog that
 * reconnects and closes the screen.
 */
package com.view.ppcs.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.support.ActivityStack;

/**
 * Receives device command replies through ICmdResponse once registered with
 * InterfaceManagerSettingsCallback.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements
        ICmdResponse {

    private String          logTag  = "guo..SettingsActivity.";
    /**
     * The device being configured, looked up once in onCreate from deviceIndex.
     */
    private Device          device;
    /**
     * Position in DeviceManger.deviceList, defaulting to 0 when the intent has no "index" extra;
     * passed on unchanged to every opened sub-screen.
     */
    private int             deviceIndex;
    private PreferenceScreen wifiScreen;
    private PreferenceScreen irScreen;
    private PreferenceScreen rebootScreen;
    private PreferenceScreen restoreScreen;
    private PreferenceScreen deleteScreen;
    private PreferenceScreen alarmScreen;
    private PreferenceScreen accPwdScreen;
    
    private Preference 		 versionPreference;
    private Preference       idPreference;
    private Preference       tfPreference;
    
    /**
     * Action codes for showConfirmDialog; reboot and reset are also the values handed to
     * device.reboot, so 1 means reboot and 2 means reset on the wire.
     */
    private final int  actionReboot              = 1;
    private final int  actionReset               = 2;
    private final int  actionDelete              = 4;
    private AlertDialog         dialog;
    private AlertDialog.Builder    dialogBuilder;
    
    /**
     * Handler codes that also select dialog texts in showConfirmDialog; this works only because 11
     * and 12 differ from the action codes 1, 2 and 4, so each value picks one branch.
     */
    private final int  msgRebootSucceed          = 11;
    private final int  msgResetSucceed           = 12;
    
    /**
     * Posted with the version string from a device info reply as msg.obj.
     */
    private final int  msgDeviceInfo             = 13;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                                                                               @Override
                                                                               public boolean onPreferenceChange(
                                                                                       Preference preference,
                                                                                       Object value) {
                                                                                   String stringValue = value
                                                                                           .toString();
                                                                                   // Edit text and checkbox changes leave the summary
                                                                                   // as it is; a list shows the label of the chosen
                                                                                   // entry, e.g. value at index 1 shows
                                                                                   // getEntries()[1], and a value not found in the list
                                                                                   // clears the summary.
                                                                                   if (preference instanceof EditTextPreference) {
                                                                                   } else if (preference instanceof ListPreference) {
                                                                                       ListPreference listPreference = (ListPreference) preference;
                                                                                       int index = listPreference
                                                                                               .findIndexOfValue(stringValue);
                                                                                       preference
                                                                                               .setSummary(index >= 0 ? listPreference
                                                                                                       .getEntries()[index]
                                                                                                       : null);
                                                                                   } else if (preference instanceof CheckBoxPreference) {
                                                                                       CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                                                                                       boolean isOpen = checkBoxPreference
                                                                                               .isChecked();
                                                                                   } else {
                                                                                       preference.setSummary(stringValue);
                                                                                   }

                                                                                   // Returning true lets the preference store the new
                                                                                   // value.
                                                                                   return true;
                                                                               }

                                                                           };

    /**
     * Created while the activity is constructed on the main thread, so messages posted from
     * onCmdResponseToUI are handled on that thread and may update preferences and show dialogs.
     */
    Handler     handler                   = new Handler(
                                                         new Handler.Callback() {
                                                             @Override
                                                             public boolean handleMessage(
                                                                     Message msg) {
                                                                 switch (msg.what) {
                                                                 case msgDeviceInfo: {
                                                                	 	// The string was put here by onCmdResponseToUI from
                                                                	 	// the reply's version field.
                                                                	 	String deviceInfo = (String) msg.obj;
                                                                	 	Log.d(logTag,"name="+device.getName());
                                                                 		versionPreference.setSummary(deviceInfo);
                                                                 	}
                                                                     break;

                                                                 // Both success codes are passed straight to
                                                                 // showConfirmDialog, which has a branch for each.
                                                                 case msgRebootSucceed:
                                                                     showConfirmDialog(msgRebootSucceed);
                                                                     break;
                                                                     
                                                                 case msgResetSucceed:
                                                                     showConfirmDialog(msgResetSucceed);
                                                                     break;
                                                                 default:
                                                                     break;
                                                                 }

                                                                 return false;
                                                             }
                                                         });

    /**
     * Attaches the shared change listener and a click listener that dispatches on the preference
     * key, then returns the same preference so callers can cast and store it in one expression.
     */
    private Preference bindPreference(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Every bound preference came from findPreference by key, so getKey() is not null
                // here; each key is tested in turn and the matching one starts its screen or
                // dialog.
                if (preference.getKey().equals("device_id_preference")) {
                    showIdQrCode();
                }

                if (preference.getKey().equals("device_wifi_preference")) {
                    openActivity(WifiActivity.class);
                }

                if (preference.getKey().equals("device_restore_preference")) {
                    showConfirmDialog(actionReset);
                }

                if (preference.getKey().equals("device_reboot_preference")) {
                    showConfirmDialog(actionReboot);
                }
                
                if (preference.getKey().equals("device_delete_preference")) {
                    showConfirmDialog(actionDelete);
                }
                
                if (preference.getKey().equals("device_ir_preference")) {
                	openActivity(IrActivity.class);
                }

                if (preference.getKey().equals("tf_preference")) {
                    openActivity(TfActivity.class);
                }
                
                if (preference.getKey().equals("accpwd_preference")) {
                    openActivity(AccPwdActivity.class);
                }
                
                if (preference.getKey().equals("alarm_preference")) {
                    openActivity(AlarmActivity.class);
                }

                // Returning false leaves the click to the framework's default handling as well.
                return false;
            }
        });

        return preference;
    }

    /**
     * Sends action code 1; a CMD_APPINITDVE reply with state 1 is what onCmdResponseToUI turns
     * into msgRebootSucceed.
     */
    private void rebootDevice() {
        device.reboot(actionReboot);
    }

    /**
     * Builds one dialog for either a confirmation (actionReboot, actionReset, actionDelete) or a
     * success notice (msgRebootSucceed, msgResetSucceed); a fresh builder each call keeps buttons
     * from an earlier dialog from carrying over.
     */
    private void showConfirmDialog(final int action) {
        dialogBuilder = new AlertDialog.Builder(this);
        if (action == actionReboot) {
            dialogBuilder.setMessage(R.string.dev_setting_reboot_tip);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rebootDevice();
                        }
                    }).setNegativeButton(R.string.global_cancel, null);
        }

        if (action == actionReset) {
            dialogBuilder.setMessage(R.string.dev_setting_reset_tip);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetDevice();
                        }
                    }).setNegativeButton(R.string.global_cancel, null);
        }

        // Confirming removes the device locally through deleteDevice; no command is sent to the
        // device here.
        if (action == actionDelete) {
            dialogBuilder.setMessage(R.string.devlist_action_delete_tip);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDevice();
                        }
                    }).setNegativeButton(R.string.global_cancel, null);
        }
        
        // A success notice has only an OK button, which reconnects the device object and closes
        // this screen.
        if (action == msgRebootSucceed) {
            dialogBuilder.setMessage(R.string.dev_setting_reboot_succeed);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            device.reConnect();
                            finish();
                        }
                    });
        }
        
        if (action == msgResetSucceed) {
            dialogBuilder.setMessage(R.string.dev_setting_reset_success);
            dialogBuilder
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            device.reConnect();
                            finish();
                        }
                    });
        }

        // create() builds the dialog. The reference is kept in a field, so a later
        // dialog replaces it.
        dialog = dialogBuilder.create();
        dialog.show();
        
    }

    /**
     * Every sub-screen gets the same "index" extra so it looks up the same entry in
     * DeviceManger.deviceList.
     */
    private void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("index", deviceIndex);
        startActivity(intent);
    }

    
    /**
     * Sends action code 2; a CMD_APPINITDVE reply with state 2 becomes msgResetSucceed.
     */
    private void resetDevice() {
    	device.reboot(actionReset);
    }
    
    /**
     * Shows the device's lid both as text and as a QR code built by DeviceUtil.createQrcode in a
     * dialog with no buttons.
     */
    private void showIdQrCode() {
        dialogBuilder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_device_qr, null);
        ImageView iconIv = (ImageView) view.findViewById(R.id.qr_iv);
        TextView idTv = (TextView) view.findViewById(R.id.id_tv);
        idTv.setText(device.getLid());
        Bitmap icon = DeviceUtil.createQrcode(device.getLid());
        // When no bitmap is produced the image view keeps whatever the layout gives it, and only
        // the text is shown.
        if (icon != null) {
            iconIv.setImageBitmap(icon);
        }
        dialogBuilder.setView(view);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Finishes right after removal so this screen does not keep working with an index whose entry
     * was just removed.
     */
    private void deleteDevice() {
        DeviceManger.removeDevice(this, deviceIndex);
        finish();
    }

    /**
     * Each key must exist in pref_main, since findPreference returns null for a missing key and
     * bindPreference would then fail; the casts also require those entries to be PreferenceScreen
     * elements in the XML.
     */
    private void initPreferences() {
        setTitleText(getString(R.string.devlist_action_setting));

        accPwdScreen = (PreferenceScreen) bindPreference(findPreference("accpwd_preference"));
        
        alarmScreen = (PreferenceScreen) bindPreference(findPreference("alarm_preference"));
        
        irScreen = (PreferenceScreen) bindPreference(findPreference("device_ir_preference"));
        
        wifiScreen = (PreferenceScreen) bindPreference(findPreference("device_wifi_preference"));
        
        rebootScreen = (PreferenceScreen) bindPreference(findPreference("device_reboot_preference"));
        

        restoreScreen = (PreferenceScreen) bindPreference(findPreference("device_restore_preference"));
        
        deleteScreen = (PreferenceScreen) bindPreference(findPreference("device_delete_preference"));
        
        tfPreference = bindPreference(findPreference("tf_preference"));

        versionPreference = bindPreference(findPreference("ver_preference"));
        
        idPreference = bindPreference(findPreference("device_id_preference"));
    }

    /**
     * Only sends the request; the version arrives later through onCmdResponseToUI, while the id
     * summary is filled at once from the locally known lid.
     */
    private void loadDeviceInfo() {
        device.getDevInfo();
        idPreference.setSummary(device.getLid());
    }

    public void back(View view) {
        finish();
    }

    /**
     * Parses every reply as CmdData.Response and checks its command against both kinds it handles;
     * replies of other commands are ignored.
     */
    @Override
    public void onCmdResponseToUI(String did, String cmdFromADK) {
        CmdData.Response cmdBean = new Gson().fromJson(cmdFromADK,
                CmdData.Response.class);
        if (cmdBean.getCmd().equals(CmdData.CMD_GETDEVINFO)) {
            // May run off the main thread, so the version is handed to the handler instead of
            // touching the preference here.
            Message msg = new Message();
            msg.what = msgDeviceInfo;
            msg.obj = cmdBean.getVer();
            handler.sendMessage(msg);
        }

        // The state value tells reboot from reset, matching the codes 1 and 2 that rebootDevice
        // and resetDevice pass to device.reboot.
        if (cmdBean.getCmd().equals(CmdData.CMD_APPINITDVE)) {
            if (cmdBean.getState() == 1) {
                handler.sendEmptyMessage(msgRebootSucceed);
            }

            if (cmdBean.getState() == 2) {
                handler.sendEmptyMessage(msgResetSucceed);
            }
        }
    }

    /**
     * Preferences must be added before initPreferences can find them, and the callback is
     * registered before loadDeviceInfo so the device info reply reaches this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.preference_main);
        deviceIndex = getIntent().getIntExtra("index", 0);
        // The index must be within DeviceManger.deviceList, otherwise get throws here.
        device = DeviceManger.deviceList.get(deviceIndex);
        initPreferences();
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
        loadDeviceInfo();
    }

    /**
     * Sub-screens such as TfActivity register themselves on the same callback instance in their
     * onCreate, so registering again on resume directs replies to this screen once it is back in
     * front.
     */
    @Override
    public void onResume() {
        InterfaceManagerSettingsCallback.getInstance()
                .setSettingsCallback(this);
        super.onResume();
    }

}

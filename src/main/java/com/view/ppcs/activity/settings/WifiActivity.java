/*
 * Lists the Wi-Fi networks a device reports and sends the device new Wi-Fi credentials. onCreate
 * builds the list, registers this activity as the settings-command receiver, then asks the device
 * chosen by the "index" extra for a scan and its device info. Replies reach onCmdResponseToUI,
 * which stores the parsed data in fields and posts a message code to handler, so widgets change
 * only inside handleMessage. Tapping a row opens a credential dialog whose OK button sends
 * openWifi, and the matching reply either finishes with RESULT_OK or shows a failure toast.
 */
package com.view.ppcs.activity.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.WifiInfo;
import com.view.ppcs.api.util.NetUtil;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.widget.EditTextDrawable;
import com.view.ppcs.widget.WifiAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi设置
 */

public class WifiActivity extends BaseActivity implements ICmdResponse {

    @BindView(R.id.wifi_lv)
    public ListView wifiLv;
    private WifiAdapter wifiAdapter;
    private Device device;
    private List<WifiInfo> wifiList = new ArrayList<>();
    private int deviceIndex;
    private String TAG = "guo.." + WifiActivity.class.getSimpleName();
    @BindView(R.id.connected_tv)
    public TextView connectedTv;//我所连接的wifi
    private String connectedSsid;
    private Drawable hidePwdIcon, showPwdIcon;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private boolean showPassword = false;

    /**
     * Created on the activity's thread, so handleMessage runs there whichever thread calls
     * onCmdResponseToUI. Codes: 0 pushes wifiList to the adapter, 1 shows connectedSsid, 2 reports
     * success and finishes with RESULT_OK, 3 reports failure and keeps the screen open. Both 2 and
     * 3 clear appRunning, which the OK button sets before sending openWifi.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    wifiAdapter.setData(wifiList);
                    break;
                case 1:
                    connectedTv.setText(connectedSsid);
                    break;
                case 2:
                    AppApplication.appRunning = false;
                    UiUtil.showToast(WifiActivity.this, getString(R.string.global_operation_succeed));
                    WifiActivity.this.setResult(RESULT_OK, null);
                    WifiActivity.this.finish();
                    break;
                case 3:
                    AppApplication.appRunning = false;
                    UiUtil.showToast(WifiActivity.this, getString(R.string.global_operation_failed));
                    break;
            }
            return false;
        }
    });

    /**
     * 注册命令回调
     */
    private void registerSettingsCallback() {
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(WifiActivity.this);
    }

    /**
     * Only the right-hand compound drawable (index 2) is swapped, and the left, top and bottom
     * ones are kept. showPassword true selects showPwdIcon with plain text, and false selects
     * hidePwdIcon with masked text.
     */
    private void togglePasswordVisibility(final EditTextDrawable passwordEt) {
        if (showPassword) {
            passwordEt.setCompoundDrawables(passwordEt.getCompoundDrawables()[0], passwordEt.getCompoundDrawables()[1], showPwdIcon, passwordEt.getCompoundDrawables()[3]);//显示密码
            passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEt.setCompoundDrawables(passwordEt.getCompoundDrawables()[0], passwordEt.getCompoundDrawables()[1], hidePwdIcon, passwordEt.getCompoundDrawables()[3]);//隐藏密码
            passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEt.setSelection(passwordEt.getText().length());//将光标移至文字末尾
    }

    /**
     * A new dialog is built on every call and stored in dialog, which the OK and cancel listeners
     * read when clicked, so they close the most recent one. The SSID field is prefilled but
     * editable, so the value sent is whatever the field holds when OK is pressed.
     */
    private void showWifiInputDialog(String ssid) {
        dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_wifi_input, null);
        final EditTextDrawable passwordEt = dialogView.findViewById(R.id.password_et);
        final EditText ssidEt = dialogView.findViewById(R.id.ssid_et);
        TextView okBtn = dialogView.findViewById(R.id.ok_btn);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        ssidEt.setText(ssid);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passwords shorter than 8 characters are rejected here and the dialog stays open.
                if (passwordEt.getText().toString().length() < 8) {
                    UiUtil.showToast(WifiActivity.this, getString(R.string.settings_wifi_pwd_short));
                    return;
                }
                AppApplication.appRunning = true;
                device.openWifi(ssidEt.getText().toString(), passwordEt.getText().toString(), 1);
                dialog.dismiss();
            }
        });
        passwordEt.setDrawableListener(new EditTextDrawable.DrawableListener() {
            @Override
            public void onLeft() {
            }

            @Override
            public void onRight() {
                // The flag is flipped first so togglePasswordVisibility applies the new state.
                showPassword = !showPassword;
                togglePasswordVisibility(passwordEt);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void initDevice() {
        // A missing "index" extra falls back to 0, the first entry of the shared device list. Both
        // requests are answered later through onCmdResponseToUI, so the callback must already be
        // registered.
        deviceIndex = getIntent().getIntExtra("index", 0);
        device = DeviceManger.deviceList.get(deviceIndex);
        device.searchWifi();
        device.getDevInfo();
    }

    private void initViews() {
        setTitleText(getString(R.string.dev_setting_wifi_title));
        wifiAdapter = new WifiAdapter(this);
        wifiLv.setAdapter(wifiAdapter);
        wifiLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showWifiInputDialog(wifiList.get(position).getSsid());
            }
        });
        // Bounds are set here because setCompoundDrawables, used in togglePasswordVisibility,
        // draws each drawable at its current bounds rather than at its intrinsic size.
        showPwdIcon = getResources().getDrawable(R.mipmap.add_icon_seen_press);
        hidePwdIcon = getResources().getDrawable(R.mipmap.add_icon_seen);
        showPwdIcon.setBounds(0, 0, showPwdIcon.getIntrinsicWidth(), showPwdIcon.getIntrinsicHeight());
        hidePwdIcon.setBounds(0, 0, hidePwdIcon.getIntrinsicWidth(), hidePwdIcon.getIntrinsicHeight());
    }

    @Override
    public void onCmdResponseToUI(String did, String msg) {
        Gson gson = new Gson();
        CmdData.Response response = gson.fromJson(msg, CmdData.Response.class);
        if (response.getCmd().equals(CmdData.CMD_SERACHWIFI)) {
            wifiList = response.getValue();
            WifiInfo wifiInfoLan = new WifiInfo();
            wifiInfoLan.setSsid("");
            wifiInfoLan.setSig("-1");
            wifiList.add(wifiInfoLan);
            handler.sendEmptyMessage(0);
        }
        if (response.getCmd().equals(CmdData.CMD_OPENWIFI)) {
            if (response.getState() == 1) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(3);
            }
        }
        if (response.getCmd().equals(CmdData.CMD_GETDEVINFO)) {
            connectedSsid = response.getWifissid();
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate. After that the order matters: initViews creates
        // wifiAdapter, which handler code 0 uses, and registerSettingsCallback runs before
        // initDevice so the scan and info replies reach this activity.
        setContentView(R.layout.activity_setting_wifi);
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(WifiActivity.this);
        initViews();
        registerSettingsCallback();
        initDevice();
        Log.d(TAG, "IP=" + NetUtil.getIpAddressString() + ",index=" + deviceIndex);
    }
}

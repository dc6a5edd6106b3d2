/*
 * Screen that changes a device's account password. onCreate looks up the device in
 * DeviceManger.deviceList by the "index" intent extra, and onResume registers this screen as the
 * settings callback. The OK button sends the old and new passwords once the input checks pass. The
 * device's reply arrives in onCmdResponseToUI and only its result code goes on to the handler. On
 * 0 the handler stores the new password on the device and in DeviceDB and closes the screen; any
 * other code shows a failure toast.
 */
package com.view.ppcs.activity.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.support.UiUtil;

public class AccPwdActivity extends BaseActivity implements ICmdResponse {

    @BindView(R.id.pwd_old_et)
    public EditText oldPwdEt;
    @BindView(R.id.pwd_new_et)
    public EditText newPwdEt;
    @BindView(R.id.pwd_confirm_et)
    public EditText confirmPwdEt;

    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;

    private Device device;
    private int index;

    /**
     * The handler is created while the activity is constructed, so its messages are handled on the
     * main thread, where toasts and finish can run.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what != 0) {
                UiUtil.showToast(AccPwdActivity.this, getString(R.string.dev_setting_acc_pwd_fail));
            } else {
                // The new password is read from the field again when the reply arrives, not when
                // OK was pressed.
                device.setPwd(newPwdEt.getText().toString());
                DeviceDB.getInstance(AccPwdActivity.this).updateDevicePassword(device);
                UiUtil.showToast(AccPwdActivity.this, getString(R.string.dev_setting_acc_pwd_success));
                finish();
            }
            return false;
        }
    });

    private void loadDevice() {
        // A missing extra defaults to 0, the first device in the list.
        index = getIntent().getIntExtra("index", 0);
        device = DeviceManger.deviceList.get(index);
    }

    private void registerCallback() {
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
    }

    private void bindListeners() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateInput()) {
                    device.modifyAccPwd(oldPwdEt.getText().toString(), newPwdEt.getText().toString());
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An empty new or old password fails without any message; only a confirmation mismatch shows a
     * toast, e.g. new "abc" with confirm "abd".
     */
    private boolean validateInput() {
        if (newPwdEt.getText().toString().equals("")) {
            return false;
        }
        if (oldPwdEt.getText().toString().equals("")) {
            return false;
        }
        if (!newPwdEt.getText().toString().equals(confirmPwdEt.getText().toString())) {
            UiUtil.showToast(AccPwdActivity.this, getString(R.string.global_password_confirm_tip));
            return false;
        }
        return true;
    }

    @Override
    public void onCmdResponseToUI(String devId, String jsonResult) {
        Gson gson = new Gson();
        // The reply is parsed as a Lock object and only its result code is used, as the message's
        // what value.
        CmdData.Lock lock = gson.fromJson(jsonResult, CmdData.Lock.class);
        handler.sendEmptyMessage(lock.getResult());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that ButterKnife.bind in BaseActivity finds
        // the bound views.
        setContentView(R.layout.activity_setting_pwd);
        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.dev_setting_acc_pwd));

        loadDevice();
        bindListeners();
    }

    @Override
    public void onResume() {
        // Registered on every resume, so replies reach this screen whenever it returns to the
        // front.
        registerCallback();
        super.onResume();
    }
}

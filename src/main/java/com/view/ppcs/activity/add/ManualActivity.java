/*
 * A form for adding a camera by ID, name and password, or for editing one already in
 * DeviceManger.deviceList. The "index" extra chooses the mode: -1 means add, and a list position
 * means edit. Edit mode fills the form from that device and locks its ID. On OK the ID is checked
 * and converted to did form, then a database row is inserted or updated. The activity finishes
 * with the row's dbid and all the fields. The scan and LAN buttons start child screens: a scan
 * result only fills the form, while a LAN pick is saved at once and ends the screen.
 */
package com.view.ppcs.activity.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.view.ppcs.R;
import com.view.ppcs.activity.CaptureActivity;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.UiUtil;

public class ManualActivity extends BaseActivity {

    @BindView(R.id.add_name_et)
    public EditText nameEt;
    @BindView(R.id.add_id_et)
    public EditText idEt;
    @BindView(R.id.add_password_et)
    public EditText passwordEt;

    @BindView(R.id.scan_btn)
    public Button scanBtn;
    @BindView(R.id.lan_btn)
    //局域网搜索 按钮
    public Button lanBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;
    @BindView(R.id.ok_btn)
    public Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_manual);
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);

        initView();
    }

    private void initView() {
        setTitleText(getString(R.string.add_dev_title));
        // -1 marks add mode; any other value must be a valid position in DeviceManger.deviceList,
        // since it is read directly.
        final int index = getIntent().getIntExtra("index", -1);

        // New devices start with the default password "123456"; edit mode overwrites it below with
        // the stored one.
        passwordEt.setText("123456");
        if (index >= 0) {
            nameEt.setText(DeviceManger.deviceList.get(index).getName());
            idEt.setText(DeviceManger.deviceList.get(index).getLid());
            // The ID is the device's identity, so it is locked in edit mode, and the scan and LAN
            // shortcuts, which would change it, are hidden.
            idEt.setEnabled(false);

            scanBtn.setVisibility(View.GONE);
            lanBtn.setVisibility(View.GONE);

            passwordEt.setText(DeviceManger.deviceList.get(index).getPwd());
        }


        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 tells onActivityResult that the reply is a scanned ID, which only
                // fills the form.
                startActivityForResult(new Intent(ManualActivity.this, CaptureActivity.class), 0);
            }
        });

        lanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ManualActivity.this, LanActivity.class), 1);
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDevice(index);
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
     * The ID must be exactly 12 characters, and no other format check is made here. For example,
     * an empty field shows add_dev_uid_invalid, "ABC" shows global_invalid_id, and a 12-character
     * ID passes on to conversion.
     */
    private void saveDevice(int index) {
        String idText = idEt.getText().toString();
        String lid = null;
        String did = null;
        String password;
        String name;

        if (idText.length() != 12) {
            int msgId = idText.length() == 0 ? R.string.add_dev_uid_invalid : R.string.global_invalid_id;
            UiUtil.showToast(this, getString(msgId));
            return;
        } else {
            lid = idText;
        }

        name = nameEt.getText().toString();
        password = passwordEt.getText().toString();
        did = DeviceUtil.lidToDid(lid);

        // The duplicate check applies only when adding; in edit mode the device's own did is
        // already in the database, so a match is expected there.
        if (DeviceDB.getInstance(this).isExistDevice(did) && index < 0) {
            UiUtil.showToast(this, getString(R.string.add_dev_uid_exist));
        } else {
            long dbid;
            // Editing rewrites the existing row and keeps its dbid; adding inserts a new row and
            // uses the dbid returned by the insert.
            if (index >= 0) {
                Device device = DeviceManger.deviceList.get(index);

                DeviceDB.getInstance(this).updateDeviceInfo(device.getDbid(), lid, name, password, did);
                dbid = device.getDbid();
            } else {
                dbid = DeviceDB.getInstance(this).addDeviceSubscribe(did, name, password, lid);
            }
            finishWithResult(dbid, name, lid, password, did, index);
        }
    }

    /**
     * Packs the saved values into the result Intent; index is passed back unchanged, so -1 tells
     * the caller the device is new and any other value names the list entry that was edited.
     */
    private void finishWithResult(long dbid, String name, String lid, String password, String did, int index) {
        Bundle bundle = new Bundle();
        bundle.putLong("dbid", dbid);
        bundle.putString("name", name);
        bundle.putString("lid", lid);
        bundle.putString("password", password);
        bundle.putString("did", did);

        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child screens are ignored and the form stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    // The scanned text fills both the ID and the name, but it is not validated
                    // until OK is pressed.
                    String result = data.getStringExtra("result");
                    if (result != null) {
                        idEt.setText(result);
                        nameEt.setText(result);
                    }
                    break;
                }
                case 1: {
                    // A LAN pick bypasses the form: the device is stored at once with its lid as
                    // the name and the default password. The activity then finishes as a new
                    // device with index -1. There is no duplicate check here, because LanActivity
                    // already refuses IDs that exist.
                    String lid = data.getStringExtra("result");
                    String did = DeviceUtil.lidToDid(lid);
                    String password = "123456";

                    long dbid = DeviceDB.getInstance(this).addDeviceSubscribe(did, lid, password, lid);
                    finishWithResult(dbid, lid, lid, password, did, -1);

                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}

/*
 * Screen for a device's LED control mode, manual or timed, and its timer window. onCreate
 * registers as the settings callback, looks up the device by the "index" extra, requests its LED
 * info and wires the rows and buttons. A reply containing CMD_GET_LEDINFO is parsed on the main
 * thread into ledInfo and shown. The manual and timer rows set control to 0 or 1 and hide or show
 * the time rows, and the pickers change the start and end. OK sends the control and both times to
 * the device after the range check.
 */
package com.view.ppcs.activity.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;

import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.support.UiUtil;

public class IrActivity extends BaseActivity implements ICmdResponse {
    /**
     * The selected mode's icon gets R.mipmap.gou and the other one gets ic_right.
     */
    @BindView(R.id.right_1)
    public ImageView manualIv;
    @BindView(R.id.right_2)
    public ImageView timerIv;

    @BindView(R.id.manual_rl)
    public RelativeLayout manualRl;
    @BindView(R.id.timer_rl)
    public RelativeLayout timerRl;
    @BindView(R.id.start_time_rl)
    public RelativeLayout startTimeRl;
    @BindView(R.id.end_time_rl)
    public RelativeLayout endTimeRl;

    @BindView(R.id.timer_ll)
    public LinearLayout timerLl;
    @BindView(R.id.start_time_tv)
    public TextView startTimeTv;
    @BindView(R.id.end_time_tv)
    public TextView endTimeTv;
    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;

    private int index;

    private Device device;
    /**
     * Null until the device's reply is parsed; every edit writes into it before OK sends it.
     */
    private CmdData.LedInfo ledInfo;

    /**
     * Every message is treated as LED info JSON; onCmdResponseToUI only sends replies that contain
     * CMD_GET_LEDINFO.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String jsonResult = (String) msg.obj;
            Gson gson = new Gson();
            ledInfo = gson.fromJson(jsonResult, CmdData.LedInfo.class);
            startTimeTv.setText(ledInfo.getStarttime());
            endTimeTv.setText(ledInfo.getEndtime());
            // Control 0 means manual, which hides the time rows; any other value shows the timer
            // layout.
            if(ledInfo.getControl() == 0) {
                timerLl.setVisibility(View.GONE);
                manualIv.setBackgroundResource(R.mipmap.gou);
                timerIv.setBackgroundResource(R.mipmap.ic_right);
            }
            else {
                timerLl.setVisibility(View.VISIBLE);
                manualIv.setBackgroundResource(R.mipmap.ic_right);
                timerIv.setBackgroundResource(R.mipmap.gou);
            }
            return false;
        }
    });

    /**
     * A missing extra picks device 0; the LED info comes back through onCmdResponseToUI, not as a
     * return value.
     */
    private void loadDevice() {
        index = getIntent().getIntExtra("index", 0);
        device = DeviceManger.deviceList.get(index);
        device.getLedInfo();
    }

    /**
     * Same formatting as the alarm picker: zero-padded minutes, unpadded hours, 0 sets the start
     * and anything else sets the end. No picker opens before ledInfo is loaded.
     */
    private void showTimePicker(final int timeType) {
        if (ledInfo == null) return;
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                String showFormat;
                String showFormat1;

                if (minute < 10) {
                    showFormat = hour + ":" + "0" + minute;
                    if (timeType != 0) {
                        showFormat1 = hour + ":" + "0" + minute;
                        ledInfo.setEndtime(showFormat1);
                        endTimeTv.setText(showFormat1);
                    } else {
                        ledInfo.setStarttime(showFormat);
                        startTimeTv.setText(showFormat);
                    }
                } else {
                    showFormat1 = hour + ":" + minute;
                    if (timeType != 0) {
                        endTimeTv.setText(showFormat1);
                        ledInfo.setEndtime(showFormat1);
                    } else {
                        ledInfo.setStarttime(showFormat1);
                        startTimeTv.setText(showFormat1);
                    }

                }
            }
        }, 0, 0, true).show();

    }

    private void registerCallback() {
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
    }

    /**
     * The colon is dropped and the times are compared as numbers: "6:30" against "18:00" gives 630
     * ≤ 1800 and passes, while "22:00" against "6:00" gives 2200 > 600 and fails, so a window
     * across midnight is rejected.
     */
    private boolean validateTimeRange() {
        String start = startTimeTv.getText().toString();
        String end = endTimeTv.getText().toString();

        if (Integer.valueOf(start.replace(":", "")) > Integer.valueOf(end.replace(":", ""))) {
            UiUtil.showToast(IrActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        } else {
            return true;
        }
    }

    private void bindListeners() {
        manualRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ledInfo is null until the device responds, so these rows do nothing before the
                // response has arrived.
                if (ledInfo == null) return;
                ledInfo.setControl(0);
                timerLl.setVisibility(View.GONE);
                manualIv.setBackgroundResource(R.mipmap.gou);
                timerIv.setBackgroundResource(R.mipmap.ic_right);
            }
        });
        timerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ledInfo == null) return;
                ledInfo.setControl(1);
                timerLl.setVisibility(View.VISIBLE);
                manualIv.setBackgroundResource(R.mipmap.ic_right);
                timerIv.setBackgroundResource(R.mipmap.gou);
            }
        });
        startTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(0);
            }
        });
        endTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(1);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The success toast is shown before the send, not after any device reply.
                if (ledInfo != null && validateTimeRange()) {
                    UiUtil.showToast(IrActivity.this, getString(R.string.global_operation_succeed));
                    // Control and both times are sent even in manual mode, where the time rows are
                    // hidden.
                    device.setLedInfo(ledInfo.getControl(), ledInfo.getStarttime(), ledInfo.getEndtime());
                    finish();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    @Override
    public void onCmdResponseToUI(String devId, String jsonResult) {

        if (jsonResult.contains(CmdData.CMD_GET_LEDINFO)) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = jsonResult;
            handler.sendMessage(msg);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that ButterKnife.bind in BaseActivity finds
        // the bound views.
        setContentView(R.layout.activity_setting_ir);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.dev_setting_ir));
        // The callback is registered before loadDevice sends the LED request, so the reply is
        // routed to this screen.
        registerCallback();
        loadDevice();
        bindListeners();
    }

    @Override
    public void onResume() {
        // Registered again on every resume, so replies reach this screen whenever it returns to
        // the front.
        registerCallback();
        super.onResume();
    }
}

/*
 * The add-device menu offers three routes: manual entry, WiFi setup and AP direct connection. WiFi
 * and AP switch the screen to a tip panel and record the choice in wifiMode. Then, if the phone is
 * on the device's access point, they broadcast the phone's IP and wait. Replies arrive in
 * onLanDeviceData: an unknown device is saved with defaults and told to connect, while a known one
 * is handled by mode. Login responses reach onCmdResponseToUI. In both callbacks wifiMode decides
 * whether to open WifiActivity for the device or just close the menu. Any child activity's result
 * closes this menu as well, forwarding the child's data if there is any.
 */
package com.view.ppcs.activity.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.ISearchLanData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDeviceStateCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSearchLanDeviceCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.api.util.NetUtil;
import com.view.ppcs.support.UiUtil;

public class MenuActivity extends BaseActivity implements View.OnClickListener, ICmdResponse,ISearchLanData {

    @BindView(R.id.anim_img)
    public ImageView animImg;
    //1.菜单开始信息
    @BindView(R.id.menu_ll)
    public LinearLayout menuLl;
    //2.按某按钮后跳转的信息
    @BindView(R.id.tip_ll)
    public LinearLayout tipLl;
    @BindView(R.id.ok_btn)
    public Button okBtn;

    //wifi配网
    @BindView(R.id.add_wifi_btn)
    public RelativeLayout wifiBtn;
    //在线系统配网
    @BindView(R.id.add_online_btn)
    public RelativeLayout onlineBtn;
    //AP配网，直连模式
    @BindView(R.id.add_ap_btn)
    public RelativeLayout apBtn;

    /**
     * Taken from animImg's background, started in initView and stopped and detached in onDestroy.
     */
    private AnimationDrawable animDrawable;

    private AlertDialog.Builder dialogBuilder;

    /**
     * Set only by the WiFi (true) and AP (false) menu choices. It is read when a device is found
     * or logs in: true opens WiFi settings for that device, and false closes the menu.
     */
    private boolean wifiMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_menu);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.add_dev_title));

        Log.d("dev...","IP=" + NetUtil.getIpAddressString());

        initView();
        registerCallbacks();
    }

    /**
     * This activity receives both command responses and LAN search replies, so these registrations
     * must be in place before any broadcast is sent.
     */
    private void registerCallbacks() {

        InterfaceManagerDeviceStateCallback.getInstance().setDeviceStateCallback(this);
        InterfaceManagerSearchLanDeviceCallback.getInstance().setSearchLanCallback(this);

    }

    /**
     * A newly found device is stored with its lid as the name and the default password "123456".
     * It is also added to the shared in-memory list, so that DeviceManger.getDevice finds it on
     * later replies, before its connection is started.
     */
    private void addDevice(String did) {
        String lid = DeviceUtil.didToLid(did);
        long dbid = DeviceDB.getInstance(this).addDeviceSubscribe(did, lid, "123456", lid);

        Device device = new Device(this, dbid, did, lid, "123456", lid);
        DeviceManger.deviceList.add(device);

        device.startConnect();
    }

    /**
     * Scans the whole device list and opens WifiActivity with the position of each entry whose did
     * matches. The progress dialog is dismissed even when nothing matched.
     */
    private void openWifiSettings(String did) {
        for (int i = 0; i < DeviceManger.deviceList.size(); i++) {
            if (DeviceManger.deviceList.get(i).getDid().equals(did)) {
                Intent intent = new Intent(MenuActivity.this, WifiActivity.class);
                intent.putExtra("index", i);
                startActivityForResult(intent, 1);
            }
        }
        UiUtil.dismissProgress();
    }


    private void initView() {
        // The anim_img background must be an AnimationDrawable, or this cast throws when the
        // screen opens.
        animDrawable = (AnimationDrawable) animImg.getBackground();
        animDrawable.start();

        //按钮监听
        wifiBtn.setOnClickListener(this);
        onlineBtn.setOnClickListener(this);
        apBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }


    /**
     * The dialog only informs the user; its OK button does nothing beyond closing it, and the user
     * can retry through the OK button on the tip panel.
     */
    private void showApTip() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.global_tip);
        dialogBuilder.setMessage(R.string.add_menu_ap_connect);
        dialogBuilder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.show();
    }

    /**
     * When the phone is on the device's access point, the progress dialog stays up until a reply
     * or login arrives; otherwise any existing progress is closed and the tip is shown.
     */
    private void checkApConnection() {
        if (NetUtil.isAP()) {
            UiUtil.showProgress(this, getString(R.string.wait));
            DeviceAPI.getInstance().sccBroadcastIp(NetUtil.getIpAddressString());
        } else {
            UiUtil.dismissProgress();
            showApTip();
        }
    }


    @Override
    public void onCmdResponseToUI(String did, String cmd) {
        // The progress dialog is closed on every response, including failures and commands that
        // are ignored below.
        UiUtil.dismissProgress();

        CmdData.Response response = new Gson().fromJson(cmd, CmdData.Response.class);

        // A state of zero or more counts as success, and only login responses are acted on. A did
        // that is not in the device list is ignored.
        if (response.getState() >= 0) {

            if (response.getCmd().equals(CmdData.CMD_LOGIN)) {

                Device device = DeviceManger.getDevice(did);

                if (device != null) {
                    device.setCmdResponse(response);

                    if (!wifiMode) {
                        UiUtil.dismissProgress();
                        finish();
                    } else {
                        openWifiSettings(did);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (animDrawable != null) {
            animDrawable.stop();
            animDrawable.setCallback(null);
            animDrawable = null;
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // The WiFi and AP choices and the OK button all fall through to the AP check after the
        // switch, so OK retries the check under the mode already chosen. The online choice returns
        // early and opens ManualActivity instead, and unknown IDs do nothing.
        switch (v.getId()) {
            case R.id.add_wifi_btn://wifi配网
                menuLl.setVisibility(View.GONE);
                tipLl.setVisibility(View.VISIBLE);
                //标题
                setTitleText(getString(R.string.add_menu_wifi));
                wifiMode = true;
                break;
            case R.id.add_online_btn://在线联网
                startActivityForResult(new Intent(MenuActivity.this, ManualActivity.class), 0);
                return;
            case R.id.add_ap_btn://AP配网
                menuLl.setVisibility(View.GONE);
                tipLl.setVisibility(View.VISIBLE);
                //标题
                setTitleText(getString(R.string.add_menu_ap));
                wifiMode = false;
                break;
            case R.id.ok_btn:
                break;
            default:
                return;
        }
        checkApConnection();//检查是否已连接AP
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child, whether ManualActivity or WifiActivity, ends this menu. Data is forwarded
        // with RESULT_OK whenever it is present, whatever resultCode the child returned; without
        // data the menu closes with no result set.
        if (data != null) {
            setResult(RESULT_OK, data);
        }

        finish();
    }


    @Override
    public void back(View v) {
        if (tipLl.getVisibility() == View.VISIBLE) {
            tipLl.setVisibility(View.GONE);
            menuLl.setVisibility(View.VISIBLE);
            setTitleText(getString(R.string.add_dev_title));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is not called, so the base class's back-key handling in this method is
        // skipped and back(null) decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }

        return false;
    }

    @Override
    public void onLanDeviceData(String did) {
        // For a known device in WiFi mode, a connected device goes straight to WiFi settings;
        // otherwise a connection is started and the next reply or login moves things on. In AP
        // mode finding the device is enough, so the menu closes. An unknown did is first saved and
        // connected through addDevice.
        Device device = DeviceManger.getDevice(did);
        if (device != null) {
            if (wifiMode) {
                if (device.isConnectSuccess) {
                    UiUtil.dismissProgress();
                    openWifiSettings(did);
                } else {
                    device.startConnect();
                }
            } else {
                UiUtil.dismissProgress();
                finish();
            }
        } else {
            addDevice(did);
        }
    }


}

/*
 * Shows the saved devices as a list, connects each one, and keeps each row's online state in step
 * with login replies. loadDevices fills the shared DeviceManger.deviceList from the database and
 * starts the connections. onCmdResponseToUI stores each login reply on its device, sorts the list
 * by state and, for a device named in the "did" argument, opens its video. The handler carries
 * list redraws, list reloads and the AP tip onto its own thread. A tap picks video, a password
 * prompt or a reconnect from the stored reply, and new devices that answer a LAN search are saved
 * and added.
 */
package com.view.ppcs.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbemex.ppcs_api.DpsTokenManager;
import com.google.gson.Gson;
import com.view.ppcs.R;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.add.MenuActivity;
import com.view.ppcs.activity.settings.AccPwdActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.InterfaceManager.ISearchLanData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerDeviceStateCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSearchLanDeviceCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.db.DeviceDB;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.api.util.NetUtil;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceFragment extends BaseFragment implements ISearchLanData {
    /**
     * Log tag for this class's logging; onLanDeviceData logs under its own tag instead.
     */
    public String tag = "dev..DeviceFragment";
    DeviceListAdapter adapter;

    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared by the long-press menu and the QR dialog; the menu is dismissed before showQrDialog
     * reassigns the field.
     */
    private AlertDialog menuDialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Set when the fragment was opened with a "did" argument. While it is true, the first login
     * reply from that device with a state of zero or more closes the progress dialog and opens the
     * video. onPause clears it.
     */
    private boolean awaitingPushTarget;
    /**
     * Device id taken from that argument; it stays null when none was given, which turns the push
     * check off.
     */
    private String targetDid;
    private AlertDialog pwdDialog;
    /**
     * True during the four seconds after a pull-to-refresh; row taps are ignored while it is set.
     */
    private boolean refreshing = false;

    /**
     * Must run after loadDevices, since the adapter is handed whatever list object
     * DeviceManger.deviceList holds at that moment.
     */
    private void initViews() {
        setTitle(getString(R.string.global_device_mine_device), rootView);
        initTitleBar(rootView);
        setRightButton(rootView, R.mipmap.add_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 marks an add, which onActivityResult turns into a new Device.
                startActivityForResult(new Intent(getActivity(), MenuActivity.class), 0);
            }
        }, getResources().getColor(R.color.title_blue));

        listView = (ListView) rootView.findViewById(R.id.device_lv);

        //刷新
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.title_blue),
                getResources().getColor(R.color.translucent_black));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshDevices reconnects every device at once. Taps stay blocked until the
                // delayed task broadcasts the local IP address again and ends the spinner four
                // seconds later.
                refreshDevices();
                refreshing = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceAPI.getInstance().sccBroadcastIp(NetUtil.getIpAddressString());
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                }, 4000);
            }
        });

        //长按
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                showDeviceMenu(position);
                // Returning true consumes the long press, so it is not also handled as a tap.
                return true;
            }
        });
        adapter = new DeviceListAdapter(getActivity(), new OnlineClickListener());
        listView.setAdapter(adapter);
        adapter.setData(DeviceManger.deviceList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A stored reply with result 0 opens the video, or first the password-change
                // prompt while the default password is still set. Result -1 asks for a new
                // password. No reply, or any other result such as the -6 placeholder, falls
                // through to a reconnect.
                if (!refreshing) {
                    Device device = DeviceManger.deviceList.get(position);
                    CmdData.Response cmdResponse = device.getCmdResponse();
                    if (cmdResponse != null) {
                        int result = cmdResponse.getResult();
                        if (result == 0) {
                            //开始，启动视频页面
                            if (device.getPwd().equals("123456")) {
                                showModifyPwdDialog(position);
                            } else {
                                openVideo(position);
                            }
                            return;
                        } else if (result == -1) {
                            showPwdErrorDialog(position);
                            return;
                        }
                    }
                    //其他情况
                    reconnect(device);
                }
            }
        });
    }


    /**
     * VideoActivity receives only a list position, so it must be taken against the list's current
     * order.
     */
    private void openVideo(int position) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
    }


    /**
     * The reply is cleared first, so the row shows no reply and a tap cannot open video until the
     * next login answer arrives. Message 0 redraws the rows before the reconnect starts.
     */
    private void reconnect(Device device) {
        showToast(getActivity(), getString(R.string.device_reconnecting));
        device.setCmdResponse(null);
        handler.sendEmptyMessage(0);
        device.reConnect();
    }

    /**
     * Runs on the Looper of the thread that built the fragment. what 0 redraws the rows; 1 hands
     * the list to the adapter again, which is needed after a sort or after the list object is
     * replaced; 2 shows the AP tip for the lid in obj.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    //重新装载数据
                    adapter.setData(DeviceManger.deviceList);
                    break;
                case 2:
                    String lid = (String) msg.obj;
                    showApTip(lid);
                    break;
            }
            return false;
        }
    });

    //AP 提示弹窗
    private void showApTip(final String lid) {
        // The lid is matched against the list only when OK is pressed, so each index handed over
        // is where the device sits then; every matching row opens WifiActivity.
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(String.format(getString(R.string.add_dev_lan_tip_ap), lid));
        dialogBuilder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < DeviceManger.deviceList.size(); i++) {
                    if (lid.equals(DeviceManger.deviceList.get(i).getLid())) {
                        Intent intent = new Intent(getActivity(), WifiActivity.class);
                        intent.putExtra("index", i);
                        startActivity(intent);
                    }
                }
            }
        }).setNegativeButton(R.string.global_skip, null);
        dialogBuilder.show();
    }

    /**
     * Holds the same lock as onCmdResponseToUI, the fragment itself.
     */
    private synchronized void refreshDevices() {
        // Responses are cleared and the rows redrawn before reconnecting, so stale online states
        // are not shown during the refresh. No login sorts the list meanwhile.
        clearCmdResponses();
        for (Device device : DeviceManger.deviceList) {
            device.reConnect();
        }
        showToast(getActivity(), getString(R.string.device_refresh));
    }

    /**
     * OK stores the typed password on the device and in the database, then reconnects with it;
     * cancel only closes the dialog.
     */
    private void showPwdErrorDialog(final int position) {
        //弹窗输入密码
        dialogBuilder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.dialog_pwd_error, null);
        // The password goes to this device wherever a login has sorted it to meanwhile.
        final Device device = DeviceManger.deviceList.get(position);

        final EditText passwordEt = (EditText) v.findViewById(R.id.password_et);
        TextView okBtn = (TextView) v.findViewById(R.id.ok_btn);
        TextView cancelBtn = (TextView) v.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.setPwd(passwordEt.getText().toString());
                new DeviceDB(getActivity()).updateDevicePassword(device);
                // reconnect drops the -1 reply, so this dialog does not come back for the row
                // until a new reply arrives.
                reconnect(device);
                pwdDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdDialog.dismiss();
            }
        });
        dialogBuilder.setView(v);
        pwdDialog = dialogBuilder.create();
        pwdDialog.show();
    }

    /**
     * Points both the LAN-search and device-state callbacks at this fragment; it is called on load
     * and again on every resume.
     */
    private void registerCallbacks() {
        InterfaceManagerSearchLanDeviceCallback.getInstance().setSearchLanCallback(this);
        InterfaceManagerDeviceStateCallback.getInstance().setDeviceStateCallback(this);
    }

    /**
     * Each action in this menu looks the device up by identity when clicked, so the index given to
     * another screen matches the list's order at that time.
     */
    private void showDeviceMenu(final int position) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.dialog_device_menu, null);
        TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
        TextView deleteBtn = (TextView) v.findViewById(R.id.delete_btn);
        TextView modifyBtn = (TextView) v.findViewById(R.id.modify_btn);
        TextView reconnectBtn = (TextView) v.findViewById(R.id.reconnect_btn);
        TextView settingsBtn = (TextView) v.findViewById(R.id.settings_btn);
        TextView qrBtn = (TextView) v.findViewById(R.id.qr_btn);
        TextView cancelBtn = (TextView) v.findViewById(R.id.cancel_btn);
        // The buttons act on this device wherever a login has sorted it to meanwhile.
        final Device device = DeviceManger.deviceList.get(position);
        nameTv.setText(DeviceManger.deviceList.get(position).getName());
        // Settings is offered only when the stored reply has result 0; with no reply or any other
        // result the button is hidden.
        if (DeviceManger.deviceList.get(position).getCmdResponse() == null || DeviceManger.deviceList.get(position).getCmdResponse().getResult() != 0) {
            settingsBtn.setVisibility(View.GONE);
        }

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(DeviceManger.deviceList.indexOf(device));
                menuDialog.dismiss();
            }
        });
        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reconnect(device);
                menuDialog.dismiss();
            }
        });
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManualActivity.class);
                intent.putExtra("index", DeviceManger.deviceList.indexOf(device));
                // Request code 1 routes the edit result to the update branch of onActivityResult.
                startActivityForResult(intent, 1);
                menuDialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDevice(DeviceManger.deviceList.indexOf(device));
                menuDialog.dismiss();
            }
        });
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lid = device.getLid();
                menuDialog.dismiss();
                // The lid is read before the menu closes, then shown as text and as a QR code.
                showQrDialog(lid);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });
        dialogBuilder.setView(v);
        menuDialog = dialogBuilder.create();
        menuDialog.show();
    }

    /**
     * Reads an optional push target, resets the shared list and starts the device API. A progress
     * dialog shown for a push target stays up until that device logs in with a state of zero or
     * more.
     */
    private void loadDevices() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String did = bundle.getString("did");
            if (did != null) {
                UiUtil.showProgress(getActivity(), getString(R.string.wait));
                awaitingPushTarget = true;
                targetDid = did;
            }
        }

        // Emptied before init, so the list stays empty rather than showing old rows while init
        // keeps failing.
        DeviceManger.deviceList.clear();
        int code = DeviceAPI.initializeAPI(getActivity());
        // Callbacks are registered before any device connects, so the first login replies reach
        // this fragment.
        registerCallbacks();

        Log.d(tag, "initializeAPI:" + code);
        // Only codes 0 and -2 continue. Any other code tries again a second later, from the UI
        // thread's queue, and hands the list then loaded to the adapter.
        if (code == 0 || code == -2) {
            // Replaces the list object itself; an adapter that holds the old object sees the new
            // one only after setData.
            DeviceManger.deviceList = DeviceDB.getInstance(getActivity()).getDeviceFormDatabase();
            // A copy is walked: a device that answers at once sorts the shared list meanwhile.
            for (Device device : new ArrayList<Device>(DeviceManger.deviceList)) {
                device.startConnect();
                DpsTokenManager.getInstance(getActivity()).subscribe(device.getDid());
            }
            DeviceAPI.getInstance().sccBroadcastIp(NetUtil.getIpAddressString());
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDevices();
                    // adapter exists by now, because initViews runs straight after the first
                    // loadDevices, well within this one-second delay.
                    adapter.setData(DeviceManger.deviceList);
                }
            }, 1000);
        }
    }


    private void openSettings(int position) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("index", position);
        startActivity(intent);
    }

    /**
     * The connection is started before the device joins the list, and setData shows the new row at
     * once.
     */
    private void addDevice(Device device) {
        device.startConnect();
        DeviceManger.deviceList.add(device);
        adapter.setData(DeviceManger.deviceList);
    }

    /**
     * position must follow DeviceManger.deviceList's current order; the menu passes indexOf at
     * click time.
     */
    private void deleteDevice(int position) {
        DeviceManger.removeDevice(getActivity(), position);
        adapter.setData(DeviceManger.deviceList);
    }

    /**
     * Message 0 redraws the rows, so each one shows no reply at once.
     */
    private void clearCmdResponses() {
        for (Device device : DeviceManger.deviceList) {
            device.setCmdResponse(null);
        }
        handler.sendEmptyMessage(0);
    }


    /**
     * Orders devices by reply state, highest first: states 1, -1, 0 become 1, 0, -1. Every device
     * must hold a reply, since the comparator reads getState on each one; onCmdResponseToUI sets
     * placeholders before calling this. Collections.sort is stable, so equal states keep their
     * order. Message 1 then reloads the adapter on the handler's thread.
     */
    private void sortDevices() {
        Collections.sort(DeviceManger.deviceList, new Comparator<Device>() {
            public int compare(Device a, Device b) {
                return compareByState(a, b);
            }

            private int compareByState(Device a, Device b) {
                if (a.getCmdResponse().getState() > b.getCmdResponse().getState()) {
                    return -1;
                } else if (a.getCmdResponse().getState() < b.getCmdResponse().getState()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        handler.sendEmptyMessage(1);
    }

    /**
     * Shown on a tap while the device keeps the default password: modify opens the
     * account-password screen, and skip opens the video anyway.
     */
    private void showModifyPwdDialog(final int position) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.devlist_action_modifypwd_tip);
        // Both buttons open this device wherever a login has sorted it to meanwhile.
        final Device device = DeviceManger.deviceList.get(position);
        dialogBuilder.setPositiveButton(R.string.global_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), AccPwdActivity.class);
                intent.putExtra("index", DeviceManger.deviceList.indexOf(device));
                startActivity(intent);
            }
        }).setNegativeButton(R.string.global_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openVideo(DeviceManger.deviceList.indexOf(device));
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            long dbid = data.getLongExtra("dbid", -1);
            String did = data.getStringExtra("did");
            String name = data.getStringExtra("name");
            String lid = data.getStringExtra("lid");
            String pwd = data.getStringExtra("password");

            if (requestCode == 0) {
                //添加返回
                addDevice(new Device(getActivity(), dbid, did, name, pwd, lid));
            } else {
                int position = data.getIntExtra("index", -1);
                DeviceManger.deviceList.get(position).setDid(did);
                DeviceManger.deviceList.get(position).setName(name);
                DeviceManger.deviceList.get(position).setPwd(pwd);
                DeviceManger.deviceList.get(position).setLid(lid);
            }
        }
    }

    @Override
    public synchronized void onCmdResponseToUI(String did, String response) {
        Gson gson = new Gson();

        CmdData.Response resp = gson.fromJson(response, CmdData.Response.class);
        if (resp.getCmd().equals(CmdData.CMD_LOGIN)) {
            Device pushDevice = null;
            for (int i = 0; i < DeviceManger.deviceList.size(); i++) {
                Device d = DeviceManger.deviceList.get(i);
                Log.d(tag, did + " 登录  =" + i);
                // A device still without a reply gets a placeholder with state -1 and result -6.
                // sortDevices can then read a state from every row, and a tap on that row
                // reconnects.
                if (d.getCmdResponse() == null) {
                    CmdData.Response cr = new CmdData().new Response();
                    cr.setState(-1);
                    cr.setResult(-6);
                    d.setCmdResponse(cr);
                }


                if (d.getDid().equals(did)) {
                    //找出对应的device
                    d.setCmdResponse(resp);
                }

                // The push target matches only when this row, the reply and targetDid share one
                // did, the fragment is still waiting and the state is zero or more. Only then is
                // the progress dialog closed.
                if (targetDid != null && targetDid.equals(d.getDid()) && targetDid.equals(did)) {
                    //是推送
                    if (awaitingPushTarget) {
                        if (resp.getState() >= 0) {
                            UiUtil.dismissProgress();
                            if (targetDid != null && did.equals(targetDid)) {
                                Log.d(tag, did + " 推送 =" + i);
                                pushDevice = d;
                            }
                        }
                    }
                }
            }
            sortDevices();
            // The push target's position is taken after the sort, which may have moved it.
            if (pushDevice != null) {
                openVideo(DeviceManger.deviceList.indexOf(pushDevice));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in rootView. A later call detaches it from its old
        // parent, since a view can have only one parent, and returns it without loading again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_device, null);
            // loadDevices runs before initViews, so the adapter receives the list loaded from the
            // database.
            loadDevices();
            initViews();
            Log.d(tag, "DeviceFragment ..onCreateView.");
        }
        return rootView;
    }

    @Override
    public void onLanDeviceData(final String did) {
        Log.d("dev..onLanDeviceData", "局域网回调： " + did);
        boolean exist = DeviceDB.getInstance(getActivity()).isExistDevice(did);
        if (!exist) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looked up again: an earlier answer to the repeated broadcast may have added
                    // it by now.
                    if (DeviceDB.getInstance(getActivity()).isExistDevice(did)) {
                        return;
                    }
                    // The lid is derived from the did and also serves as the new device's display
                    // name.
                    String lid = DeviceUtil.didToLid(did);
                    long deviceDbId = DeviceDB.getInstance(getActivity()).addDeviceSubscribe(did, lid, "123456", lid);
                    Device device = new Device(getActivity(), deviceDbId, did, lid, "123456", lid);
                    addDevice(device);
                    if (NetUtil.isAP()) {
                        Message message = new Message();
                        message.obj = lid;
                        message.what = 2;
                        handler.sendMessage(message);
                    } else {
                        showToast(getActivity(), String.format(getString(R.string.add_dev_lan_tip), did));
                    }
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a login by the push target that arrives after the user leaves from opening the
        // video.
        awaitingPushTarget = false;
    }

    @Override
    public void onDestroy() {
        // An API init still being tried again stops with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Re-registers both callbacks on each resume and reloads the list into the adapter. A
        // second redraw 500 ms later shows replies that arrived in between.
        registerCallbacks();
        adapter.setData(DeviceManger.deviceList);
        handler.sendEmptyMessageDelayed(0, 500);
        super.onResume();
    }

    /**
     * Handles a tap on a row's online control, whose view tag holds the row position. A device
     * with result 0 opens settings; otherwise a toast says it is offline.
     */
    class OnlineClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (DeviceManger.deviceList.get(position).getCmdResponse() != null && DeviceManger.deviceList.get(position).getCmdResponse().getResult() == 0) {
                openSettings(position);
            } else {
                showToast(getActivity(), getString(R.string.device_offline_tip));
            }
        }
    }

    /**
     * Shows the lid as text and as a QR image; when createQrcode returns null, the image view
     * keeps its layout default. The dialog reuses the menuDialog field.
     */
    private void showQrDialog(String deviceIid) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_device_qr, null);
        TextView idTv = (TextView) view.findViewById(R.id.id_tv);
        idTv.setText(deviceIid);
        ImageView qrIv = (ImageView) view.findViewById(R.id.qr_iv);
        Bitmap qrBitmap = DeviceUtil.createQrcode(deviceIid);
        if (qrBitmap != null) {
            qrIv.setImageBitmap(qrBitmap);
        }

        dialogBuilder.setView(view);
        menuDialog = dialogBuilder.create();
        menuDialog.show();
    }
}

/*
 * Lists cameras that answer a broadcast on the local network and returns the one the user picks to
 * the calling screen. A search clears the list, sends a broadcast carrying the phone's own IP, and
 * registers this activity as the receiver of replies. Each reply arrives in onLanDeviceData, which
 * adds the device's ID once and posts a message. The handler then pushes the shared list into the
 * adapter. Tapping an entry either warns that the device is already added or finishes with that ID
 * as the result.
 */
package com.view.ppcs.activity.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;

import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.api.InterfaceManager.ISearchLanData;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSearchLanDeviceCallback;
import com.view.ppcs.api.util.DeviceUtil;
import com.view.ppcs.api.util.NetUtil;
import com.view.ppcs.support.ActivityStack;
import com.view.ppcs.support.UiUtil;
import com.view.ppcs.widget.LanAdapter;

import java.util.ArrayList;
import java.util.List;

public class LanActivity extends BaseActivity implements ISearchLanData {

    @BindView(R.id.lan_device_lv)
    public ListView lanLv;
    @BindView(R.id.right_image)
    public ImageView refreshBtn;

    /**
     * Holds device IDs in lid form, in the order they were found. The adapter is given this list,
     * and item clicks index into it, so list position matches row position.
     */
    private List<String> lanDevices = new ArrayList<>();
    /**
     * Every adapter refresh goes through this handler, so reply callbacks only post a message
     * instead of touching the adapter themselves; the message content is ignored.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            adapter.setData(lanDevices);
            return false;
        }
    });

    LanAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView reads the @BindView fields lanLv and refreshBtn, so the layout must be set and
        // bound before it runs.
        setContentView(R.layout.activity_add_lan);
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);

        initView();
        searchLanDevices();

        Log.d("dev...","IP=" + NetUtil.getIpAddressString());

    }

    /**
     * Used both at start-up and by the refresh button. Clearing the list and posting a refresh
     * empties the screen before new replies arrive.
     */
    private void searchLanDevices() {
        lanDevices.clear();
        handler.sendEmptyMessage(0);
        DeviceAPI.getInstance().sccBroadcastIp(NetUtil.getIpAddressString());
        InterfaceManagerSearchLanDeviceCallback.getInstance().setSearchLanCallback(this);
    }

    private void initView() {
        setTitleText(getString(R.string.add_dev_lan_search));
        setRightButton(R.mipmap.refresh_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLanDevices();
            }
        });

        adapter = new LanAdapter(LanActivity.this);
        lanLv.setAdapter(adapter);

        lanLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An ID that DeviceUtil already knows is refused with a toast and the screen stays
                // open; only a new ID ends the activity.
                if (DeviceUtil.isExist(lanDevices.get(position))) {
                    UiUtil.showToast(LanActivity.this, getString(R.string.device_add_lan_exist));
                } else {
                    Intent intent = new Intent();
                    // The caller reads this "result" extra as a lid; ManualActivity handles it
                    // under request code 1.
                    intent.putExtra("result", lanDevices.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onLanDeviceData(String did) {
        // Replies come in did form and are converted to lid so that they match what the list shows
        // and returns. A device that answers repeated broadcasts is listed only once, and a
        // refresh is posted only when the list actually grew.
        String lid = DeviceUtil.didToLid(did);
        if (!lanDevices.contains(lid)) {
            lanDevices.add(lid);
            handler.sendEmptyMessage(0);
        }
    }
}

/*
 * Backs a list of devices, showing name, local id, a snapshot thumbnail and a connection status on
 * each row. getView reuses rows through a ViewHolder stored as the view tag and maps each device's
 * last command response to a status text and color. The settings icon and its container share one
 * click listener supplied by the owner, which finds the row from the position stored in their
 * tags. setData replaces the list contents and refreshes the view.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.R;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.support.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Device> deviceList = new ArrayList<>();
    private View.OnClickListener settingsOnClickListener;
    private ImageLoader imageLoader;

    public DeviceListAdapter(Context context,View.OnClickListener settingsOnClickListener) {

        mContext = context;
        this.settingsOnClickListener = settingsOnClickListener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Listeners and tint are set once, when a row is inflated; recycled rows keep them and
        // only rebind data below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_device_small, null);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.statusTv = (TextView) convertView.findViewById(R.id.status_tv);
            holder.idTv = (TextView) convertView.findViewById(R.id.id_tv);
            holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.thumbnail_iv);
            holder.settingIv = (ImageView) convertView.findViewById(R.id.setting_iv);
            holder.settingRl = (RelativeLayout) convertView.findViewById(R.id.setting_rl);
            holder.settingIv.setOnClickListener(settingsOnClickListener);
            holder.settingRl.setOnClickListener(settingsOnClickListener);
            UiUtil.setTintColors(holder.settingIv, mContext.getResources().getColor(R.color.line_color), mContext.getResources().getColor(R.color.translucent_black));
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        Device device = deviceList.get(position);
        // The tag is reset on every bind because a recycled row may now show a different position,
        // and the click listener reads it to find the device.
        holder.settingIv.setTag(position);
        holder.settingRl.setTag(position);
        holder.nameTv.setText(device.getName());
        holder.statusTv.setText(device.getStatus());

        holder.idTv.setText(device.getLid());
        CmdData.Response cmdResponse = device.getCmdResponse();
        // A null snapshot falls back to the default icon, so a recycled row never keeps another
        // device's image.
        Bitmap bitmap = UiUtil.loadSnapshot(mContext, device);
        if (bitmap != null) {
            holder.thumbnailIv.setImageBitmap(bitmap);
        } else {
            holder.thumbnailIv.setImageResource(R.mipmap.icon_default);
        }
        // With no response yet the row shows connecting. State 0 means connected: result 0 shows
        // online in blue, -1 a password error, -2 a connect hint, and any other result connecting.
        if (cmdResponse != null) {
            if (cmdResponse.getState()==0){
                switch (cmdResponse.getResult()) {
                    case -1:
                        holder.statusTv.setText(R.string.device_password_error_tip);
                        holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                        break;
                    case -2:
                        holder.statusTv.setText(R.string.device_connect_tip);
                        holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                        break;

                    case 0:
                        holder.statusTv.setText(mContext.getString(R.string.global_online));
                        holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.title_blue));
                        break;

                    default:
                        holder.statusTv.setText(R.string.global_connecting);
                        holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                        break;
                }
            }else{
                // A non-zero state is a failure: -6 shows offline, -3 timeout, -4 invalid id, and
                // any other code shows a fixed prefix followed by the number, so result -9 shows
                // the prefix and -9.
                holder.statusTv.setText(R.string.global_offline);
                switch (cmdResponse.getResult()) {
                    case -6:
                        holder.statusTv.setText(R.string.global_offline);
                        break;
                    case -3:
                        holder.statusTv.setText(R.string.device_timeout);
                        break;
                    case -4:
                        holder.statusTv.setText(R.string.global_invalid_id);
                        break;
                    default:
                        holder.statusTv.setText("未知状态：" + cmdResponse.getResult());
                        break;
                }

                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
            }



        } else {
            holder.statusTv.setText(R.string.global_connecting);
            holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
        }
        return convertView;
    }



    class ViewHolder {
        TextView nameTv;
        TextView statusTv;
        TextView idTv;
        ImageView thumbnailIv;
        ImageView settingIv;
        ImageView deleteIv;

        ImageView playbackIv;
        RelativeLayout settingRl;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the elements are copied into the
     * adapter's own list, so later changes to the caller's list do not appear until setData runs
     * again.
     */
    public void setData(List<Device> data) {
        if (data != null) {
            deviceList.clear();
            deviceList.addAll(data);
            notifyDataSetChanged();
        }
    }
}

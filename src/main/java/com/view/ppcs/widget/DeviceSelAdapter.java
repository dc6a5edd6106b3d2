/*
 * Lists devices for selection, one line each, showing the name followed by the local id in
 * parentheses. setData stores a mode flag together with the data. In local mode the first row is a
 * fixed all-devices label. In the other mode each row's color shows whether the device's last
 * command response had state 0.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.bean.CmdJson.CmdData;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelAdapter extends BaseAdapter {
    private Context mContext;
    public List<Device> idList = new ArrayList<>();
    private boolean isLocal;

    public DeviceSelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return idList.size();
    }

    @Override
    public Object getItem(int position) {
        return idList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_device_sel, null);
            holder.idTv = (TextView) convertView.findViewById(R.id.id_tv);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        Device device = idList.get(position);
        if (isLocal) {
            holder.idTv.setTextColor(mContext.getResources().getColor(R.color.translucent_black));
            // In local mode row 0 shows the all-devices label, and the device at index 0 is not
            // displayed.
            if (position == 0)
                holder.idTv.setText(R.string.global_all_devices);
            else
                holder.idTv.setText(device.getName() + "(" + device.getLid() + ")");
        } else {
            CmdData.Response cmdResponse = device.getCmdResponse();
            // A missing response counts as not connected and gets the line color.
            if (cmdResponse != null && cmdResponse.getState() == 0)
                holder.idTv.setTextColor(mContext.getResources().getColor(R.color.translucent_black));
            else
                holder.idTv.setTextColor(mContext.getResources().getColor(R.color.line_color));
            holder.idTv.setText(device.getName() + "(" + device.getLid() + ")");
        }

        return convertView;
    }

    class ViewHolder {
        TextView idTv;
    }

    public void setData(List<Device> data, boolean isLocal) {
        // The flag is updated even when data is null, so the mode can change while the old rows
        // stay.
        this.isLocal = isLocal;
        if (data != null) {
            idList.clear();
            idList.addAll(data);
            notifyDataSetChanged();
        }
    }
}

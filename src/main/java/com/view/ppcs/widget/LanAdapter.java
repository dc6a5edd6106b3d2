/*
 * Lists device ids as plain strings, each marked new or already added according to
 * DeviceUtil.isExist. setData copies the given ids into the adapter's list and refreshes it; a
 * null list is ignored.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class LanAdapter extends BaseAdapter {

    public List<String> idList = new ArrayList<>();
    private Context mContext;

    public LanAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return idList.size();
    }

    public Object getItem(int item) {
        return idList.get(item);
    }

    /**
     * The position is returned as the id.
     */
    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_lan_device, null);

            holder.idTv = (TextView) convertView.findViewById(R.id.id_tv);
            holder.statusTv = (TextView) convertView.findViewById(R.id.status_tv);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        final String id = idList.get(position);
        holder.idTv.setText(id);

        // The label is recomputed on each bind, so an id added elsewhere shows as existing once
        // the list is redrawn.
        if (!DeviceUtil.isExist(id)) {
            holder.statusTv.setText(R.string.device_add_lan_new);
        } else {
            holder.statusTv.setText(R.string.device_add_lan_exist);
        }
        return convertView;
    }

    class ViewHolder {
        TextView idTv;
        TextView statusTv;
    }

    public void setData(List<String> data) {
        if (data != null) {
            idList.clear();
            idList.addAll(data);
            notifyDataSetChanged();
        }
    }
}

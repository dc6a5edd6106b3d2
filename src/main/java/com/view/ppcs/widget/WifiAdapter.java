/*
 * Lists Wi-Fi networks by SSID with a three-step signal icon chosen from the numeric signal value.
 * An entry with an empty SSID and signal -1 is shown as the "other network" option with no icon.
 * setData replaces the public wifiInfoList, and getView reads it.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.bean.WifiInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapter extends BaseAdapter {
	private Context mContext;
	public List<WifiInfo> wifiInfoList = new ArrayList<WifiInfo>();

	public WifiAdapter(Context context) {
		this.mContext = context;
	}


	@Override
	public int getCount() {
		return wifiInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return wifiInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_list_wifi, null);
			mViewHolder.sidTv = (TextView)convertView.findViewById(R.id.wifi_id_tv);
			mViewHolder.levelIv = (ImageView)convertView.findViewById(R.id.wifi_level_iv);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		String id = wifiInfoList.get(position).getSsid();
		// The SSID is set before parsing, so a row whose signal cannot be parsed still shows its
		// name.
		mViewHolder.sidTv.setText(id);
		try{
			// A non-numeric signal throws into the catch, which clears the level icon left by
			// whatever row last used this view.
			int level = Integer.valueOf(wifiInfoList.get(position).getSig());

			// An empty SSID together with signal -1 marks the "other" entry, which gets a label
			// and a transparent icon in place of a strength icon.
			if(id.equals("") && level ==-1){
				mViewHolder.sidTv.setText(R.string.dev_setting_wifi_other);
				mViewHolder.levelIv.setBackgroundResource(R.color.translucent);
			}else{
				mViewHolder.sidTv.setText(id);
				// Signal bands: below 30 gives level 1, 30 to 59 gives level 2, and 60 or more
				// gives level 3. For example, "45" gives wifilevel_2, and negative values other
				// than the "other" case give level 1.
				if(level < 30){
					mViewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_1);
				}else if(level < 60){
					mViewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_2);
				}else{
					mViewHolder.levelIv.setBackgroundResource(R.mipmap.wifilevel_3);
				}
			}
		}catch (Exception e){
			mViewHolder.levelIv.setBackgroundResource(R.color.translucent);
		}

		return convertView;
	}

	class ViewHolder {
		TextView sidTv;
		ImageView levelIv;
	}

	/**
	 * A null list is ignored and keeps the current networks. Otherwise the rows are copied in and
	 * the list is redrawn.
	 */
	public void setData(List<WifiInfo> _list){
		if(_list!=null){
			wifiInfoList.clear();
			wifiInfoList.addAll(_list);
			notifyDataSetChanged();
		}
	}

}

/*
 * Shows alarm notification rows, each with a time and a message, in a list, plus an image per row
 * that can work as a selection checkbox. getView binds each row through a cached ViewHolder. While
 * isEditing is true, a SelectOnClickListener on each row's image toggles that row's position in
 * the shared selectedPositions list and redraws the check state at once. selectTotal fills or
 * empties that same list, and setData replaces the rows. Because selections are stored as list
 * positions, they refer to whatever row sits at that index after setData.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.bean.NotifyGson;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报警消息适配器
 *
 */
public class NotifyAdapter extends BaseAdapter {

	private Context mContext;

	private List<NotifyGson> notifyList = new ArrayList<NotifyGson>();

	/**
	 * Pattern for the four-digit hour-minute text that strToDate parses before reformatting it as
	 * "HH:mm".
	 */
	public String DATE_TO_STRING_DETAIAL_PATTERN = "HHmm";

	/**
	 * Positions of the checked rows, shared by getView, the click listeners and selectTotal. The
	 * click listener adds a position only when it is missing, so no entry appears twice.
	 */
	public List<Integer> selectedPositions = new ArrayList<>();

	/**
	 * Chooses between checkbox mode and arrow mode in getView; it starts in checkbox mode.
	 */
	public boolean isEditing = true;

	public NotifyAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return notifyList.size();
	}

	@Override
	public Object getItem(int position) {
		return notifyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 删除指定值
	 * @param index
	 */
	private void removePosition(Integer index) {
		int size = selectedPositions.size();
		for (int i = 0; i < size; i++) {
			if (index.equals(selectedPositions.get(i))) {// 如果在，则删除
				selectedPositions.remove(i);
				return;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_list_notify, null);
			mViewHolder.msg_txt = (TextView) convertView
					.findViewById(R.id.msg_txt);
			mViewHolder.time_txt = (TextView) convertView
					.findViewById(R.id.time_txt);
			mViewHolder.check_img = (ImageView)convertView.findViewById(R.id.select_cb);
			mViewHolder.check_img.setOnClickListener(new SelectOnClickListener(position,mViewHolder));

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		NotifyGson item = notifyList.get(position);
		mViewHolder.time_txt.setText(item.getTime());
		mViewHolder.msg_txt.setText(item.getMsg());

		// While editing, the box mirrors whether the position is in selectedPositions; otherwise
		// clicks are removed and a fixed arrow icon is shown.
		if (isEditing) {
			if (selectedPositions.contains(position)) {
					mViewHolder.check_img.setBackgroundResource(R.mipmap.check);
			} else {
				mViewHolder.check_img.setBackgroundResource(R.mipmap.uncheck);
			}
			mViewHolder.check_img.setOnClickListener(new SelectOnClickListener(position,mViewHolder));
		} else {
			mViewHolder.check_img.setOnClickListener(null);
			mViewHolder.check_img.setBackgroundResource(R.mipmap.ic_right);
		}

		return convertView;
	}

	/**
	 * Passing true empties the selection. Passing false selects every row, 0 to getCount()-1; for
	 * example, three rows give [0, 1, 2]. Neither branch calls notifyDataSetChanged, so the icons
	 * change only when rows are next drawn.
	 */
	public void selectTotal(boolean isTotal) {
		if (isTotal) {
			selectedPositions.clear();
		} else {
			selectedPositions.clear();
			for (int i = 0; i < notifyList.size(); i++) {
				selectedPositions.add(i);
			}
		}
	}

	private String strToDate(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(str, pos);
		formatter = new SimpleDateFormat("HH:mm");
		str = formatter.format(strtodate);
		return str;
	}

	/**
	 * A null list is ignored and keeps the current rows. Otherwise the rows are copied into the
	 * adapter's own list and the view is refreshed.
	 */
	public void setData(List<NotifyGson> _list){
		if(_list!=null){
			notifyList.clear();
			notifyList.addAll(_list);
			notifyDataSetChanged();
		}
	}

	class ViewHolder {
		TextView time_txt;
		TextView msg_txt;
		ImageView check_img;
	}

	class SelectOnClickListener implements View.OnClickListener{
		ViewHolder mViewHolder;
		int position;
		public SelectOnClickListener(int position,ViewHolder mViewHolder){
			this.position = position;
			this.mViewHolder = mViewHolder;
		}
		@Override
		public void onClick(View view) {
			if(!selectedPositions.contains(position)){
				Log.d("tag","onItemClick VISIBLE position ="+position);
				selectedPositions.add(position);
			}else{
				Log.d("tag","onItemClick GONE position ="+position);
				removePosition(position);
			}
			if (selectedPositions.contains(position)) {
				mViewHolder.check_img.setBackgroundResource(R.mipmap.check);
			} else {
				mViewHolder.check_img.setBackgroundResource(R.mipmap.uncheck);
			}

		}
	}

}

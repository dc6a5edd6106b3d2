/*
 * Lists video files with their name, recording time, size and download state. Each bind looks up
 * the file's name in FileStateDB. The result picks the state label and is also written back into
 * the VideoFile through setState, so items read through getItem hold the state from their most
 * recent bind. setData replaces the list.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.bean.VideoFile;
import com.view.ppcs.api.db.FileStateDB;
import com.view.ppcs.api.util.DateUtil;
import com.view.ppcs.support.MediaFiles;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoDeviceListAdapter extends BaseAdapter {

	private Context mContext;

	private List<VideoFile> videoList = new ArrayList<VideoFile>();

	/**
	 * Database queried by file name for every row drawn, to decide whether the video counts as
	 * downloaded.
	 */
	private FileStateDB fileStateDB;

	public VideoDeviceListAdapter(Context context) {
		this.mContext = context;
		fileStateDB = new FileStateDB(context);
	}

	@Override
	public int getCount() {
		return videoList.size();
	}

	@Override
	public Object getItem(int position) {
		return videoList.get(position);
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
			convertView = View.inflate(mContext, R.layout.item_list_device_video, null);
			mViewHolder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			mViewHolder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			mViewHolder.sizeTv = (TextView) convertView.findViewById(R.id.size_tv);
			mViewHolder.stateTv = (TextView) convertView.findViewById(R.id.state_tv);
			mViewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.state_progress);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		VideoFile video = videoList.get(position);
		mViewHolder.nameTv.setText(video.getName());
		// The video time is in seconds. The time-zone offset, also in seconds, is subtracted
		// before converting to milliseconds. For example, time 7200 with offset 3600 gives
		// Date(3600000). The 1000L keeps the multiplication in long arithmetic.
		int timeOffset = DateUtil.getTimeZoneDiffSec();
		Log.d("dev..","timeOffset:"+timeOffset+" video.getTime:"+video.getTime());
		Date date = new Date((video.getTime()-timeOffset)*1000L);
		mViewHolder.timeTv.setText(DateUtil.parseDateToStr(date,"yyyy-MM-dd HH:mm:ss"));
		mViewHolder.sizeTv.setText(MediaFiles.formatFileSize(video.getSize()));

		// Only the stored state -1000 shows the downloaded label. Any other value, including
		// whatever the database returns for an unknown name, resets the item to -1 and shows not
		// downloaded.
		int state = fileStateDB.getFileState(video.getName());
		if(state==-1000){
			mViewHolder.stateTv.setText(R.string.lu_download_state_downloaded);
			video.setState(-1000);
		}else{
			video.setState(-1);
			mViewHolder.stateTv.setText(R.string.lu_download_state_not_download);
		}
		return convertView;
	}


	public void setData(List<VideoFile> _list){
		if(_list!=null){
			videoList.clear();
			videoList.addAll(_list);
			notifyDataSetChanged();
		}
	}

	class ViewHolder {
		TextView nameTv;
		TextView timeTv;
		TextView sizeTv;
		TextView stateTv;
		ProgressBar progressBar;
	}

}

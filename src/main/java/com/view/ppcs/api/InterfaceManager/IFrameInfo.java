/*
 * Callback contract receiving video frame info and a recording duration.
 */
package com.view.ppcs.api.InterfaceManager;

import com.view.ppcs.api.bean.FrameInfo;

public interface IFrameInfo {
	public void onVideoFrameInfo(FrameInfo info);
	public void onVideoRecordInfo(int duration);
}

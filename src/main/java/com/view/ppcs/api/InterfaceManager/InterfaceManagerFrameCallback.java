/*
 * Process-wide relay for video frame info and recording duration: getInstance lazily creates one
 * shared instance, and setFrameCallback stores a single listener. Both onVideoFrameInfo and
 * onVideoRecordInfo are forwarded to that same listener. A new listener replaces the old one, and
 * calls arriving while none is set are silently dropped.
 */
package com.view.ppcs.api.InterfaceManager;

import com.view.ppcs.api.bean.FrameInfo;

public class InterfaceManagerFrameCallback implements IFrameInfo {

	private IFrameInfo mCallback = null;
	private static InterfaceManagerFrameCallback manager = null;

	static synchronized public InterfaceManagerFrameCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerFrameCallback.class) {
				manager = new InterfaceManagerFrameCallback();
			}
		}
		return manager;
	}

	public void setFrameCallback(IFrameInfo call) {
		mCallback = call;
	}

	public IFrameInfo getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onVideoFrameInfo(FrameInfo info) {
		IFrameInfo callback = getCallback();
		if (callback != null) {
			callback.onVideoFrameInfo(info);
		} 
	}

	@Override
	public void onVideoRecordInfo(int duration) {
		IFrameInfo callback = getCallback();
		if (callback != null) {
			callback.onVideoRecordInfo(duration);
		}
	}
}

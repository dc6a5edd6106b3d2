/*
 * Process-wide relay for video frame data: getInstance lazily creates one shared instance,
 * setVideoDataCallback stores a single listener, and each onVideoData call is forwarded with all
 * its arguments. A new listener replaces the old one, and frames arriving while none is set are
 * silently dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerVideoDataCallback implements IVideoData {

	private IVideoData mCallback = null;
	private static InterfaceManagerVideoDataCallback manager = null;

	static synchronized public InterfaceManagerVideoDataCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerVideoDataCallback.class) {
				manager = new InterfaceManagerVideoDataCallback();
			}
		}
		return manager;
	}

	public void setVideoDataCallback(IVideoData call) {
		mCallback = call;
	}

	public IVideoData getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onVideoData(String did, byte[] data, int size, int frameType, int fps, int time, int allTime, int frameUserId) {
		IVideoData callback = getCallback();
		if (callback != null) {
			callback.onVideoData(did, data, size, frameType, fps, time, allTime, frameUserId);
		} 
	}
}

/*
 * Process-wide relay for download progress: getInstance lazily creates one shared instance,
 * setDownloadStateCallback stores a single listener, and each onDownloadState call is forwarded
 * with its times and state. A new listener replaces the old one, and updates arriving while none
 * is set are silently dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerDownloadStateCallback implements IDownloadState {

	private IDownloadState mCallback = null;
	private static InterfaceManagerDownloadStateCallback manager = null;

	static synchronized public InterfaceManagerDownloadStateCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerDownloadStateCallback.class) {
				manager = new InterfaceManagerDownloadStateCallback();
			}
		}
		return manager;
	}

	public void setDownloadStateCallback(IDownloadState call) {
		mCallback = call;
	}

	public IDownloadState getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onDownloadState(String did, int total_time, int time, int state) {
		IDownloadState callback = getCallback();
		if (callback != null) {
			callback.onDownloadState(did, total_time, time, state);
		} 
	}
}

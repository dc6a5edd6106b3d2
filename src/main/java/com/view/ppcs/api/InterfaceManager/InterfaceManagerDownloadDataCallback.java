/*
 * Process-wide relay for downloaded data chunks: getInstance lazily creates one shared instance,
 * setDownloadCallback stores a single listener, and each onDownloadData call is forwarded
 * unchanged. A new listener replaces the old one, and chunks arriving while none is set are
 * silently dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerDownloadDataCallback implements IDownloadData {

	private IDownloadData mCallback = null;
	private static InterfaceManagerDownloadDataCallback manager = null;

	static synchronized public InterfaceManagerDownloadDataCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerDownloadDataCallback.class) {
				manager = new InterfaceManagerDownloadDataCallback();
			}
		}
		return manager;
	}

	public void setDownloadCallback(IDownloadData call) {
		mCallback = call;
	}

	public IDownloadData getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onDownloadData(String did, byte[] data, int size, int handle, int index) {
		IDownloadData callback = getCallback();
		if (callback != null) {
			callback.onDownloadData(did, data, size, handle, index);
		}
	}
}

/*
 * Process-wide relay for LAN device discovery: getInstance lazily creates one shared instance,
 * setSearchLanCallback stores a single listener, and each onLanDeviceData call is forwarded to it.
 * A new listener replaces the old one, and results arriving while none is set are dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerSearchLanDeviceCallback implements ISearchLanData {

	private ISearchLanData mCallback = null;
	private static InterfaceManagerSearchLanDeviceCallback manager = null;

	static synchronized public InterfaceManagerSearchLanDeviceCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerSearchLanDeviceCallback.class) {
				manager = new InterfaceManagerSearchLanDeviceCallback();
			}
		}
		return manager;
	}

	public void setSearchLanCallback(ISearchLanData call) {
		mCallback = call;
	}

	public ISearchLanData getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onLanDeviceData(String did) {
		ISearchLanData callback = getCallback();
		if (callback != null) {
			callback.onLanDeviceData(did);
		} 
	}
}

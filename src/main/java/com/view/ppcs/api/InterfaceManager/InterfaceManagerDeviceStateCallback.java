/*
 * Process-wide relay for device-state command responses: getInstance lazily creates one shared
 * instance, setDeviceStateCallback stores a single listener, and each onCmdResponseToUI call is
 * forwarded to it. Setting a new listener replaces the old one, and responses arriving while none
 * is set are dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerDeviceStateCallback implements ICmdResponse {

	private ICmdResponse mCallback = null;
	private static InterfaceManagerDeviceStateCallback manager = null;

	static synchronized public InterfaceManagerDeviceStateCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerDeviceStateCallback.class) {
				manager = new InterfaceManagerDeviceStateCallback();
			}
		}
		return manager;
	}

	public void setDeviceStateCallback(ICmdResponse call) {
		mCallback = call;
	}

	/**
	 * Returns null until a listener has been set.
	 */
	public ICmdResponse getCallback() {
		if (mCallback != null)
			return mCallback;
		else
			return null;
	}

	@Override
	public void onCmdResponseToUI(String did, String result) {
		ICmdResponse callback = getCallback();
		if (callback != null) {
			callback.onCmdResponseToUI(did, result);
		} 
	}
}

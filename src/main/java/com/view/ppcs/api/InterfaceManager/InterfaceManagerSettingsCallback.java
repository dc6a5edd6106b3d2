/*
 * Process-wide relay for settings command responses, kept separate from the device-state relay:
 * getInstance lazily creates one shared instance, and setSettingsCallback stores a single listener
 * that receives each onCmdResponseToUI call. Responses arriving while no listener is set are
 * dropped.
 */
package com.view.ppcs.api.InterfaceManager;

public class InterfaceManagerSettingsCallback implements ICmdResponse {

	private ICmdResponse mCallback = null;
	private static InterfaceManagerSettingsCallback manager = null;

	static synchronized public InterfaceManagerSettingsCallback getInstance() {
		if (manager == null) {
			synchronized (InterfaceManagerSettingsCallback.class) {
				manager = new InterfaceManagerSettingsCallback();
			}
		}
		return manager;
	}

	public void setSettingsCallback(ICmdResponse call) {
		mCallback = call;
	}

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

/*
 * Callback contract receiving the did of a device found on the LAN.
 */
package com.view.ppcs.api.InterfaceManager;

public interface ISearchLanData {
	public void onLanDeviceData(String did);

}

/*
 * Callback contract receiving download progress times and a state code.
 */
package com.view.ppcs.api.InterfaceManager;

public interface IDownloadState {
	public void onDownloadState(String did, int total_time, int time, int state);
}

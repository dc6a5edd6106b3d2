/*
 * Callback contract receiving a chunk of downloaded bytes with its handle and index.
 */
package com.view.ppcs.api.InterfaceManager;

public interface IDownloadData {
	public void onDownloadData(String did, byte[] data, int size, int handle, int index);

}

/*
 * Callback contract receiving a video frame's bytes with its type, fps and timing.
 */
package com.view.ppcs.api.InterfaceManager;

public interface IVideoData {
	public void onVideoData(String did, byte[] data, int size, int frameType, int fps, int time, int allTime, int frameUserId);

}

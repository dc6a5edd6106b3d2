package com.view.ppcs.api.InterfaceManager;

/**
 * Receives video buffers with size and codec details.
 */
public interface IVideoData {
	public void onVideoData(String did, byte[] videoBuffer, int h264Data, int len, int width, int height, int type, int codec_id);

}

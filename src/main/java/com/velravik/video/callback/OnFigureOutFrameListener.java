/*
 * Listener for a decoded frame to display, keyed by device id; here prt comes after bb.
 */
package com.velravik.video.callback;

import java.nio.ByteBuffer;

/**
 * Function: 显示用的解码帧，参数含义同 {@link OnDecodedDataCallback}
 */
public interface OnFigureOutFrameListener {
    void onFigureOutFrame(String deviceId, int type, int width, int height, ByteBuffer bb, long prt, int size, int index);
}

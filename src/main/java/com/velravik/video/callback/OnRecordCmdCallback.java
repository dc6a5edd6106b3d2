/*
 * Lets a caller start and stop recording, with the start outcome sent to the given callback, and
 * feed audio frames into the recording.
 */
package com.velravik.video.callback;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.constant.MsgType;

/**
 * Function: 录像命令与录像用的音频
 */
public interface OnRecordCmdCallback {
    void onStartRecord(String folder, int fps, OnRecordInitResultCallback callback);

    void onStopRecord();

    void onAudioDataReceive(String deviceId, MsgType msgType, AvData data);
}

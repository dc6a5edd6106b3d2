/*
 * Callback through which a device delivers audio frames, tagged with the device id and message
 * type.
 */
package com.velravik.sdk.device.callback.data;

import com.velravik.sdk.device.bean.AvData;
import com.velravik.sdk.device.constant.MsgType;

/**
 * Function: 设备音频数据回调
 */
public interface OnAudioDataCallback {
    void onRecieve(String deviceId, MsgType msgType, AvData data);
}

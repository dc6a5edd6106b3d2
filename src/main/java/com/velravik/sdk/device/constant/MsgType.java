/*
 * Tells whether a device data message carries video or audio frames.
 */
package com.velravik.sdk.device.constant;

/**
 * Function: 设备数据消息类型
 */
public enum MsgType {
    VIDEO_DATA,
    AUDIO_DATA
}

package com.velravik.video.constant;

/**
 * Function: 视频处理器的类别
 */
public enum Category {
    /**
     * 实时视频：不限速，音频经 AudioProcess
     */
    LIVE_VIDEO,
    /**
     * 回放视频：按时间戳限速
     */
    PLAYBACK_VIDEO,
    /**
     * MP4 转码：按时间戳限速，不丢帧
     */
    MP4_TRANS
}

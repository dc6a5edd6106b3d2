package com.velravik.sdk.device.constant;

/**
 * Function: 视频码流类型
 */
public class DataCode {
    /**
     * DecoderHelper decodes only H264 and H265 and skips frames with any other code.
     */
    public static final int H264 = 1;
    public static final int H265 = 2;
    /**
     * 海思的 H.265，分发前统一成 {@link #H265}
     */
    public static final int H265_HISILICON = 3;
}

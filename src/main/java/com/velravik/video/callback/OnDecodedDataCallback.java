package com.velravik.video.callback;

import java.nio.ByteBuffer;

/**
 * Function: 解码出一帧图像
 * type: 图像格式（Decoder.COLOR_FORMAT_*），prt: 帧时间戳，bb: 图像数据（size 字节），index: 通道号
 */
public interface OnDecodedDataCallback {
    /**
     * DecoderHelper passes the same buffer for every frame, so copy bb before returning.
     */
    void onDecodedData(int type, long prt, int width, int height, ByteBuffer bb, int size, int index);
}

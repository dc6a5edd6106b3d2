/*
 * Plain holder for one audio or video frame from a device channel: channel number, codec,
 * key-frame flag, timestamp and a byte array of which only the first size bytes are valid.
 */
package com.velravik.sdk.device.bean;

/**
 * Function: 一帧音视频数据
 */
public class AvData {
    private int ch_no;
    private int data_code;
    private int key_frame;
    private long time_stamp;
    private int size;
    private byte[] data;

    public int getCh_no() {
        return ch_no;
    }

    public void setCh_no(int ch_no) {
        this.ch_no = ch_no;
    }

    /**
     * 码流类型，见 {@link com.velravik.sdk.device.constant.DataCode}
     */
    public int getData_code() {
        return data_code;
    }

    public void setData_code(int data_code) {
        this.data_code = data_code;
    }

    /**
     * 1 表示关键帧
     */
    public int getKey_frame() {
        return key_frame;
    }

    public void setKey_frame(int key_frame) {
        this.key_frame = key_frame;
    }

    /**
     * 帧时间戳，毫秒
     */
    public long getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    /**
     * data 中有效数据的字节数
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array reference is stored as given, and it may be longer than size, so readers must go
     * by getSize rather than data.length.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}

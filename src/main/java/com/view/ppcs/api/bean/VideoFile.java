package com.view.ppcs.api.bean;

/**
 * 存储卡上的一个录像文件，由设备的 GetTfVideoList 回复（gson）生成，也随 DeleteTfFile 发回设备。
 * state 只在本地使用：1 下载中，-1000 已下载，-1 未下载。
 */
public class VideoFile {
    String name; //文件名
    String path; //设备上的路径，回放和下载时发给设备
    int size; //字节数
    /**
     * Seconds in the device's zone, so it is offset from UTC by the device's time-zone difference.
     */
    int time; //录制时间，设备时区的秒数
    int pos; //读取位置
    /**
     * A freshly parsed file has 0 here, which is none of the three states listed above.
     */
    int state; //下载状态

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

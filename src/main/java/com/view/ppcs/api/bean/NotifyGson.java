package com.view.ppcs.api.bean;

/**
 * 一条通知：内容和时间文本
 */
public class NotifyGson {
    String msg; //内容
    /**
     * Kept as plain text; nothing in this class parses it into a date.
     */
    String time; //时间，如 "2018-01-01 15:15:15"

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

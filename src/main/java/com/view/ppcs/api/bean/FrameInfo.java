/*
 * Holds one video frame's metadata as ints together with two byte arrays, h264Data and yuvData.
 * The accessors store and return the array references themselves without copying, so if a caller
 * changes an array after setting it, every later get sees that change.
 */
package com.view.ppcs.api.bean;

public class FrameInfo {
	int freamNum; //帧号
	int fps; //帧率
	int width; //宽度
	int hight;//高度
	int stType;
	int durTime; //帧播放时长
	int allTime;
	int time;
	int freamType; //帧类型
	/**
	 * size is set on its own and is not tied to h264Data.length or yuvData.length, so the caller
	 * must keep them consistent.
	 */
	int size; //单帧长度
	int userid;
	byte[] h264Data;
	byte[] yuvData;
	
	
	public int getAllTime() {
		return allTime;
	}
	public int getDurTime() {
		return durTime;
	}
	public int getFps() {
		return fps;
	}
	public int getFreamNum() {
		return freamNum;
	}
	public int getFreamType() {
		return freamType;
	}
	public byte[] getH264Data() {
		return h264Data;
	}
	public int getHight() {
		return hight;
	}
	public int getSize() {
		return size;
	}
	public int getStType() {
		return stType;
	}
	public int getTime() {
		return time;
	}
	public int getUserid() {
		return userid;
	}
	public int getWidth() {
		return width;
	}
	public byte[] getYuvData() {
		return yuvData;
	}
	public void setAllTime(int allTime) {
		this.allTime = allTime;
	}
	public void setDurTime(int durTime) {
		this.durTime = durTime;
	}
	public void setFps(int fps) {
		this.fps = fps;
	}
	public void setFreamNum(int freamNum) {
		this.freamNum = freamNum;
	}
	public void setFreamType(int freamType) {
		this.freamType = freamType;
	}
	public void setH264Data(byte[] h264Data) {
		this.h264Data = h264Data;
	}
	public void setHight(int hight) {
		this.hight = hight;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setStType(int stType) {
		this.stType = stType;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setYuvData(byte[] yuvData) {
		this.yuvData = yuvData;
	}
	

}

/*
 * Plain holder for four private fields; ver and vercode are stored separately, with nothing
 * keeping the string and the number in step, while desk and addr are passed through as set.
 */
package com.view.ppcs.api.bean;

public class VerInfo {
	private String desk;
	private String ver;
	private int vercode;
	private String addr;
	
	public String getAddr() {
		return addr;
	}
	public String getDesk() {
		return desk;
	}
	public String getVer() {
		return ver;
	}
	public int getVercode() {
		return vercode;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public void setDesk(String desk) {
		this.desk = desk;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public void setVercode(int vercode) {
		this.vercode = vercode;
	}
	
}

/*
 * One element of Response.value, filled by Gson from the keys ssid and sig, both kept as strings.
 */
package com.view.ppcs.api.bean;

public class WifiInfo {
	private String ssid;
	private String sig;

	public String getSig() {
		return sig;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

}

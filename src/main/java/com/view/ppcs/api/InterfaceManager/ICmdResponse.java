/*
 * Callback contract receiving a command result string for a did.
 */
package com.view.ppcs.api.InterfaceManager;

public interface ICmdResponse {
	public void onCmdResponseToUI(String did, String result);
}

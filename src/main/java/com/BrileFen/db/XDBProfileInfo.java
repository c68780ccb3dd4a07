/*
 * Holds the single address value of a profile row, empty by default.
 */
package com.BrileFen.db;

public class XDBProfileInfo {

	public String szServerUrl;

	public XDBProfileInfo() {
		szServerUrl = "";
	}
}

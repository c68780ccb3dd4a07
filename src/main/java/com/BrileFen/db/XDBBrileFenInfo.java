/*
 * Holds one localfotainfo row in memory; the constructor sets every number to zero and every
 * string to empty.
 */
package com.BrileFen.db;

public class XDBBrileFenInfo {

	public long nDeltaSize;
	public long nDeltaCRC;
	public String szNewVersionName;
	public String szDownloadStatus;
	public int nCurrentStatus;
	public int nSaveDeltaFileIndex;
	
	public XDBBrileFenInfo() {
		nDeltaSize = 0;
		nDeltaCRC = 0;
		szNewVersionName = "";
		szDownloadStatus = "";
		nCurrentStatus = 0;
		nSaveDeltaFileIndex = 0;
	}
}

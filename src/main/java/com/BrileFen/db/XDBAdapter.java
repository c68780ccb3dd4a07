/*
 * Handles the downloaded delta package "update.zip": it builds its path from the save index in
 * XDB, deletes it, checks its CRC32 against the value stored in XDB, and measures free space to
 * decide where a download fits. For a fresh download, xLFMemoryCheck tries the cache area first
 * and then internal memory, recording the chosen area only while the stored status is 0. For a
 * resumed download it rechecks only the recorded area.
 */
package com.BrileFen.db;

import static com.BrileFen.core.XLFLib.LFLibDebug;
import static com.BrileFen.core.XLFLib.LFLibPrintException;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class XDBAdapter {
	/**
	 * A file that exists but cannot be read is reported false, as if it were missing.
	 */
	public static boolean xLFFileExists(String pszFileName) {
		boolean ret = false;

		File file = new File(pszFileName);
		if (file.exists()) {
			if (file.canRead()) {
				LFLibDebug("DBG_WSS_LF", "File is Exist");
				ret = true;
			} else {
				LFLibPrintException("DBG_WSS_LF", "File is not Exist");
			}
		} else {
			LFLibPrintException("DBG_WSS_LF", "File is not Exist");
		}
		return ret;
	}

	public static String xLFGetDeltaFileID() {
		return "update.zip";
	}

	public static File xLFGetDeltaPkgFile() {
		String szDeltaPkg = XDB.xdbFileGetDeltaPathFromIndex();
		String szFileName = szDeltaPkg + xLFGetDeltaFileID();
		File fileDeltaPkgFile = new File(szFileName);

		return fileDeltaPkgFile;
	}

	public static void xLFDeltaAllClear() {
		String szFilePath = "";
		int nCheckMemoryNum = 2;

		// Both candidate directories are cleared regardless of the stored save index; the paths
		// match those XDB.xdbFileGetDeltaPathFromIndex gives for indexes 0 and 1.
		for (int i = 0; i < nCheckMemoryNum; i++) {
			switch (i) {
			case 0:
				szFilePath = String.format("%s%s",
						"/cache/lfota/", xLFGetDeltaFileID());
				break;
			case 1:
				szFilePath = String.format("%s%s",
						"/data/data/com.BrileFen/", xLFGetDeltaFileID());
				break;
			default:
				break;
			}

			LFLibDebug("DBG_WSS_LF", szFilePath);
			if (!TextUtils.isEmpty(szFilePath)) {
				if (xLFFileExists(szFilePath)) {
					if (xLFFileDelete(szFilePath)) {
						LFLibDebug("DBG_WSS_LF", "FileDelete : true (" + i
								+ ")");
					}
				}
			}
		}
	}

	public static boolean xLFFileDelete(String szPath) {
		boolean bRtn;

		try {
			File fileDownload = new File(szPath);
			if (fileDownload.exists()) {
				fileDownload.delete();
			}
			// Success means the file is gone afterwards, not delete's return value, so a path that
			// never existed also returns true.
			bRtn = !fileDownload.exists();
		} catch (Exception e) {
			bRtn = false;
			LFLibPrintException("DBG_WSS_LF", e.toString());
		}

		return bRtn;
	}

	public static boolean xLFDeleteDeltaPkgFile() {
		boolean bRet = false;
		File fileDeltaPkgFile = xLFGetDeltaPkgFile();

		try {
			// Unlike xLFFileDelete, this returns false when the package is absent.
			if (fileDeltaPkgFile.exists()) {
				bRet = fileDeltaPkgFile.delete();
			}
		} catch (Exception e) {
			bRet = false;
				LFLibPrintException("DBG_WSS_LF", e.toString());
		}

		return bRet;
	}

	public static long xLFGetAvailableMemorySize(int nMemoryArea) {
		long lRtn = 0;
		String szPath = xLFGetStoragePath(nMemoryArea);

		if (!TextUtils.isEmpty(szPath)) {
			StatFs stat = new StatFs(szPath);
			final long blockSize = stat.getBlockSize();
			final long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are available blocks times block size; for example, 1,000 blocks of 4,096
			// bytes give 4,096,000. An area other than 0 ("cache") or 1 ("data") gives an empty
			// path and a result of 0.
			final long freeSpace = availableBlocks * blockSize;
			lRtn = freeSpace;
		}
		return lRtn;
	}

	private static String xLFGetStoragePath(int nMemoryArea) {
		String szPath = "";

		if (nMemoryArea == 0) {
			// Cache memory
			szPath = "cache";
		} else if (nMemoryArea == 1) {
			// Internal Memory
			szPath = "data";
		}

		if (TextUtils.isEmpty(szPath)) {
			LFLibPrintException("DBG_WSS_LF", "getStoragePath is empty");
		}

		return szPath;
	}

	public static boolean xLFCheckAvailableCacheMemory(long nPkgSize) {
		boolean bRtn = false;

		long freeSpace = xLFGetAvailableMemorySize(0);

		LFLibDebug("DBG_WSS_LF", "freeSpace = " + freeSpace + ", nPkgSize = "
				+ nPkgSize);

		// Equal sizes pass, so a package exactly as large as the free space is accepted.
		if (freeSpace >= nPkgSize) {
			bRtn = true;
		} else {
			bRtn = false;
		}
		return bRtn;
	}

	public static long xLFGetTotalMemorySize(int nMemoryArea) {
		long lRtn = 0;
		String szPath = xLFGetStoragePath(nMemoryArea);

		if (TextUtils.isEmpty(szPath)) {
			lRtn = 0;
		} else {
			StatFs stat = new StatFs(szPath);
			final long blockSize = stat.getBlockSize();
			final long totalBlocks = stat.getBlockCount();
			final long totalSpace = totalBlocks * blockSize;
			lRtn = totalSpace;
		}
		return lRtn;
	}

	public static boolean xLFCheckDeltaCRC() {
		boolean bRtn = false;
		String szDeltaPkg = XDB.xdbFileGetDeltaPathFromIndex();
		// The path comes from the current save index, so the index must still point at the
		// directory the file was downloaded to.
		long downloadedfileCRC = getCRC32Value(szDeltaPkg + xLFGetDeltaFileID());
		long deltaCRC = XDB.xdbGetLFDeltaCRC();

		LFLibDebug("DBG_WSS_LF", "downloadedfileCRC : "
				+downloadedfileCRC);
		LFLibDebug("DBG_WSS_LF", "deltaCRC : "+ deltaCRC);

		if (downloadedfileCRC == deltaCRC) {
			bRtn = true;

		} else {
			bRtn = false;
		
		}
		return bRtn;

	}

	public static long getCRC32Value(final String filename) {
		Checksum checksum = new CRC32();

		BufferedInputStream fileInput = null;
		try {
			fileInput = new BufferedInputStream(new FileInputStream(filename));
			// Reads in 32 KB chunks until read returns -1; the CRC32 result lies between 0 and
			// 4,294,967,295.
			byte[] buf = new byte[32768];
			int i;
			while ((i = fileInput.read(buf)) >= 0) {
				checksum.update(buf, 0, i);
			}
		} catch (java.io.IOException e) {
				LFLibDebug("DBG_WSS_LF", e.toString());
				// No CRC32 value is negative, so an unread file never matches the stored one
				return -1;
		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (java.io.IOException e) {
						LFLibDebug("DBG_WSS_LF", e.toString());
				}
			}
		}
		return checksum.getValue();
	}

	public static boolean xLFMemoryCheck(long nPkgSize, boolean bResumeMode) {
		// Check current status in the DB. Init status only use for first
		// download.
		// Resume needs to check previous memory information.
		boolean bRtn = false;
		int nStatus = XDB.xdbGetLFCurrentStatus();
		LFLibDebug("DBG_WSS_LF","xdbGetLFCurrentStatus : " + nStatus);
		int nDeltaFileIndex = XDB.xdbGetLFSaveDeltaFileIndex();
		LFLibDebug("DBG_WSS_LF","xdbGetLFSaveDeltaFileIndex : " + nDeltaFileIndex);
		
		// In resume mode the stored index picks the area and is never changed here: 0 checks
		// cache, 1 checks internal memory, and any other index fails.
		if(bResumeMode){
			if(xLFMemoryCheckForResume(nPkgSize, nDeltaFileIndex)){
				LFLibDebug("DBG_WSS_LF",
						"Device will resume download");
				bRtn = true;
			} else {
				bRtn = false;
			}
		} else {
			//Check cache memory 
			LFLibDebug("DBG_WSS_LF",
					"Check cache memory");
			if(xLFCheckAvailableCacheMemory(nPkgSize)){
				// If cache was available, device will download package into cache folder.
				LFLibDebug("DBG_WSS_LF",
						"Cache memory >>> OK...");
				
				// The index is written only when the stored status is 0, so with a non-zero status
				// a successful check leaves the earlier area untouched.
				if(nStatus == 0){
					//Save memory's status into DB
					XDB.xdbSetLFSaveDeltaFileIndex(0);
				}
				bRtn = true;
			}
			//Check further internal memory
			else if(xLFCheckAvailableInternalMemory(nPkgSize)){
				LFLibDebug("DBG_WSS_LF",
						"Interior memory >>> OK...");
				
				if(nStatus == 0){
					//Save memory's status into DB
					XDB.xdbSetLFSaveDeltaFileIndex(1);
				}				
				
				bRtn = true;
			} else {
				bRtn = false;
			}

		}
		return bRtn;
	}
	
	public static boolean xLFCheckAvailableInternalMemory(long nPkgSize) {

		boolean bRet = true;
		long RemainSize = xLFGetAvailableMemorySize(1);
		long TotalSize = xLFGetTotalMemorySize(1);
		// Internal memory must keep a reserve of a tenth of its total size, using integer
		// division. With 8,000 MB total the reserve is 800 MB, so a 200 MB package needs at least
		// 1,000 MB free.
		long lDataCheckSize = TotalSize / 10;

		if ((RemainSize >= nPkgSize + lDataCheckSize)) {
				LFLibDebug("DBG_WSS_LF",
					String.format(
								"Remain size : %d, Total size : %d and Delta Size : %d bytes",
								RemainSize, TotalSize, nPkgSize));
		} else {
			bRet = false;
		}

		return bRet;
	}
	
	public static boolean xLFMemoryCheckForResume(long nPkgSize, int index){
		boolean bRtn = false;
		
		switch(index){
		case 0:
			//cache memory
			bRtn = xLFCheckAvailableCacheMemory(nPkgSize);
			break;
		case 1:
			//internal
			bRtn = xLFCheckAvailableInternalMemory(nPkgSize);
			break;
		default:
			LFLibDebug("DBG_WSS_LF",
					"Not define");
			break;
		}
		LFLibDebug("DBG_WSS_LF",
				"bRtn : " +bRtn);
		
		return bRtn;
	}

}

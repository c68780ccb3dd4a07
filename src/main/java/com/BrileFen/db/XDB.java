/*
 * Keeps the LF status record and the profile record in two static objects loaded from row 1 of
 * their tables, and writes through to that row whenever a setter changes a field. xdbDBInit must
 * run before any getter or setter, since both objects are null until then.
 * xdbFileGetDeltaPathFromIndex turns the stored save index into the directory that holds the delta
 * package.
 */
package com.BrileFen.db;

import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;

import java.io.Serializable;

public class XDB implements Serializable {

    /**
     * UID
     * 
     */
    private static final long serialVersionUID = 1L;
    //--------------------------<Variables>--------------------------
    public static XDBBrileFenInfo m_BrileFenInfo = null;
    /**
     * Both this and m_BrileFenInfo are shared process-wide and null until xdbDBInit runs, and
     * every accessor below dereferences them without a check.
     */
    public static XDBProfileInfo m_ProfileInfo = null;

    //--------------------------<Static Functions>--------------------------
    public static void xdbDBInit() {
        // Fresh objects are created first, so if row 1 is missing their default field values are
        // what gets inserted; otherwise row 1 is fetched into them.
        m_BrileFenInfo = new XDBBrileFenInfo();
        m_ProfileInfo = new XDBProfileInfo();

        // Make sure data table was created at database or not, if not, system will create default data. 

        // Modifying Initial Local Fota status
        if (!XDBLFStatusInfoQuery.xdbLFStatusInfoExistsRow(1)) {
            XDBLFStatusInfoQuery.xdbLFStatusInfoInsertRow(m_BrileFenInfo);
        } else {
            XDBLFStatusInfoQuery.xdbLFStatusInfoFetchRow(1, m_BrileFenInfo);
        }

        // Modifying Initial Profile status
        if (!XDBProfileQuery.xdbProfileExistsRow(1)) {
            XDBProfileQuery.xdbProfileInsertRow(m_ProfileInfo);
        } else {
            XDBProfileQuery.xdbProfileFetchRow(1, m_ProfileInfo);
        }
    }

    /**
     * Profile database setting APIs
     */
    public static XDBProfileInfo xdbGetProfileInfo() {
        return m_ProfileInfo;
    }

    public static String xdbGetServerUrl() {
        return m_ProfileInfo.szServerUrl;
    }

    public static void xdbSetServerAddr(String szServerAddr) {
        m_ProfileInfo.szServerUrl = szServerAddr;
        // Each setter changes one in-memory field and then writes the whole object back to row 1,
        // so any other fields changed earlier in memory are saved as well.
        XDBProfileQuery.xdbProfileUpdateRow(1, m_ProfileInfo);
    }

    /**
     * LF status database setting APIs 
     */
    public static String xdbGetDownloadStatus() {
        XLFLib.LFLibDebug("DBG_WSS_LF","xdbGetDownloadStatus : " + m_BrileFenInfo.szDownloadStatus);
        return m_BrileFenInfo.szDownloadStatus;
    }

    public static void xdbSetDownloadStatus(String downloadstatus) {
        XLFLib.LFLibDebug("DBG_WSS_LF","xdbSetDownloadStatus : " + downloadstatus);
        m_BrileFenInfo.szDownloadStatus = downloadstatus;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);
    }

    public static long xdbGetDeltaSize() {
        XLFLib.LFLibDebug("DBG_WSS_LF","xdbGetDeltaSize : " + m_BrileFenInfo.nDeltaSize);
        return m_BrileFenInfo.nDeltaSize;
    }
    
    public static void xdbSetDeltaSize(long nSize){
        m_BrileFenInfo.nDeltaSize = nSize;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);
    }

    public static int xdbGetLFCurrentStatus() {
        return m_BrileFenInfo.nCurrentStatus;
    }

    /**
     * Besides being persisted, the new status is pushed to XLFApplication, keeping the
     * application's copy in step with the stored one.
     */
    public static void xdbSetLFCurrentStatus(int status) {
        XLFLib.LFLibDebug("DBG_WSS_LF","status : " + status);
        m_BrileFenInfo.nCurrentStatus = status;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);

        XLFApplication.xLFSetLFStatus(status);
    }

    public static int xdbGetLFSaveDeltaFileIndex() {
        return m_BrileFenInfo.nSaveDeltaFileIndex;
    }

    public static void xdbSetLFSaveDeltaFileIndex(int index) {
        XLFLib.LFLibDebug("DBG_WSS_LF","index : " + index);
        m_BrileFenInfo.nSaveDeltaFileIndex = index;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);
    }

    public static long xdbGetLFDeltaCRC() {
        return m_BrileFenInfo.nDeltaCRC;
    }

    public static void xdbSetLFDeltaCRC(long crc) {
        m_BrileFenInfo.nDeltaCRC = crc;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);
    }

    public static String xdbGetNewVersionName() {
        return m_BrileFenInfo.szNewVersionName;
    }

    public static void xdbSetNewVersionName(String newversion) {
        m_BrileFenInfo.szNewVersionName = newversion;
        XDBLFStatusInfoQuery.xdbLFStatusInfoUpdateRow(1, m_BrileFenInfo);
    }

    /**
     * Index 0 gives "/cache/lfota/" and any other value gives "/data/data/com.BrileFen/". Both end
     * in a slash so a file name can be appended directly, as XDBAdapter does with "update.zip".
     */
    public static String xdbFileGetDeltaPathFromIndex() {
        int nDeltaFileIndex = xdbGetLFSaveDeltaFileIndex();
        String szFileName = "";
        if (nDeltaFileIndex == 0) {
            szFileName = "/cache/lfota/";
        } else {
            szFileName = "/data/data/com.BrileFen/";
        }
        

        return szFileName;
    }
}

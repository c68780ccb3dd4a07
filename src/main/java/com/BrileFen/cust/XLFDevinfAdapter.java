package com.BrileFen.cust;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**************************************************************************************
 Description : This Class is Device Information, Only to be Modified suit for CUST
***************************************************************************************/
public class XLFDevinfAdapter {
	
	/**************************************************************************************
	 Function : xLFGetTargetModel
	 Description : Target Model Get.
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetTargetModel() {
		String szModel = SystemProperties.get("ro.product.model");
		// Only the part before the first '/' is kept, so "AB/CD" becomes "AB"; a model without '/'
		// is returned unchanged.
		if(szModel.contains("/"))
		{
			szModel = szModel.substring(0,szModel.indexOf('/'));
		}

		XLFLib.LFLibPrivateLog("DBG_WSS_LF", "szModel : " + szModel);
		return szModel;
	}
	
	/**************************************************************************************
	 Function : xLFGetTargetFwV
	 Description : Target Firmware Version Get.
	 (Galaxy, Android Version)
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetTargetFwV() {
		
		String szFwV = SystemProperties.get("ro.build.PDA");
		
		// The property may be missing, so an empty result is normalised to "" and null is never
		// returned.
		if (TextUtils.isEmpty(szFwV)) {
			szFwV = "";
		}
		XLFLib.LFLibPrivateLog("DBG_WSS_LF", "szFwV : " + szFwV);
		return szFwV;
	}
	
	/**************************************************************************************
	 Function : xLFDevAdpGetFullDeviceID
	 Description : Target imei deviceID Get.
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFDevAdpGetFullDeviceID() {
		
		String szDeviceID = null, preId = "IMEI";
		
		// The prefix depends on the radio type: CDMA phones report "MEID", every other type,
		// including 0 when no telephony service is found, reports "IMEI".
		int nDeviceType = xLFGetPhoneType();
		
		switch(nDeviceType)
		{
			case TelephonyManager.PHONE_TYPE_CDMA:
				preId = "MEID";
				break;
			default:
				/**Default setting GSM : IMEI*/
				break;
		}
		
		// The result always has the form "PREFIX:ID", for example "IMEI:000000000000000" when no
		// usable ID was found after retrying.
		szDeviceID = String.format("%s:%s", preId,xLFDevAdpGetDeviceID()); 
		
		XLFLib.LFLibPrivateLog("DBG_WSS_LF", "szDeviceID : " + szDeviceID);
		return szDeviceID;
	}
	
	/**************************************************************************************
	Function : xLFGetPhoneType
	Description : Return the current phone type
	Parameters
		- Send None
	Return
		- return : int
	***************************************************************************************/
	public static int xLFGetPhoneType() {
		int nRet = 0;
		TelephonyManager tm ;
		
		tm = (TelephonyManager) XLFApplication.wsGetServiceManager(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			XLFLib.LFLibDebug("DBG_WSS_LF", "tm == null");
		} else {
			nRet = tm.getPhoneType();
		}
		
		return nRet;
	}

	/**************************************************************************************
	 Function : xLFDevAdpGetDeviceID
	 Description : imei Get. error check
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFDevAdpGetDeviceID() {
		String szDeviceId = xLFGetTargetDevID();
		// Empty IDs and these known placeholder values count as "not ready yet", and trigger the
		// blocking retry below.
		if (	TextUtils.isEmpty( szDeviceId ) ||
				"Default".equals(szDeviceId) ||
				"000000000000000".equals(szDeviceId) ||
				"B0000000".equals(szDeviceId))
		{
			szDeviceId = xLFDevAdpRetryGetDeviceID();
		}
		return szDeviceId;
	}
	
	/**************************************************************************************
	 Function : xLFGetTargetDevID
	 Description : imei Get
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetTargetDevID() {
		
		String szDeviceId = "";
		
		TelephonyManager tm = (TelephonyManager) XLFApplication.wsGetServiceManager(Context.TELEPHONY_SERVICE);
		
		if(tm != null) {
			
			// getDeviceId may return null; it is turned into "" so callers only ever see a
			// non-null string.
			szDeviceId = tm.getDeviceId();
			
			if(szDeviceId == null || szDeviceId.length() == 0) {
				
				szDeviceId="";
			}
			
		}
		return szDeviceId;
	}
	

	/**************************************************************************************
	 Function : xLFDevAdpRetryGetDeviceID
	 Description : imei Retry Get
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFDevAdpRetryGetDeviceID() {
		
		String szDeviceId = "";
		// Polls up to 10 times, one second apart, so this call can block the calling thread for
		// about 10 seconds.
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt only skips the rest of that one sleep; the loop keeps going and the
				// interrupt is not passed on.
				XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
			}
			szDeviceId = xLFGetTargetDevID();
			if (TextUtils.isEmpty( szDeviceId )||
				"Default".equals(szDeviceId) ||
				"000000000000000".equals(szDeviceId) ||
				"B0000000".equals(szDeviceId))
			{
				// A placeholder result is stored as fifteen zeros, so when every attempt fails
				// that is the value returned, never "" or null.
				szDeviceId = "000000000000000";
			} else {
				break;
			}
		}
		return szDeviceId;
	}
	
	
	/**************************************************************************************
	 Function : xLFGetTargetCscV
	 Description : csc Version Get
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetTargetCscV() {
		
		String szCsc = SystemProperties.get("ril.official_cscver");
		
		XLFLib.LFLibPrivateLog("DBG_WSS_LF", "read csc: " + szCsc);
		
		// The property is tried first; the file on the system partition is read only when the
		// property is empty.
		if(TextUtils.isEmpty(szCsc)) {
			
			szCsc = xLFGetSystemCscFile();
			
			XLFLib.LFLibPrivateLog("DBG_WSS_LF", "read file csc: " + szCsc);
			
			if (TextUtils.isEmpty(szCsc)) {
				szCsc ="";
				XLFLib.LFLibDebug("DBG_WSS_LF", "csc file is Unknown");
			}
		}
		return szCsc;
	}
	
	/**************************************************************************************
	 Function : xLFGetSystemCscFile
	 Description : system Csc Version File Get
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetSystemCscFile() {
		
		// The path is relative, so it is resolved against the process working directory, not the
		// filesystem root.
		File cscFile = new File("system/CSCVersion.txt");
		
		RandomAccessFile raf = null;
		String szFileData = "";
		byte[] buff = null;
		
		try {
		    raf = new RandomAccessFile(cscFile, "r");
		    
		    if(raf.length() > 0)
		    {
		    	// last byte of the file is left out
		    	buff = new byte[(int)raf.length()-1];
		    	
		    	raf.seek(0);
		    	// A single read call is not guaranteed to fill the buffer; the String is built
		    	// from the whole buffer regardless.
		    	raf.read(buff);	
		    	
			    // Uses the platform default charset; an empty or unreadable file gives "".
			    szFileData = new String(buff);
		    }
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
		} finally {
		    try {
		        if( raf != null){
		        	raf.close();
		        }
		    } catch (IOException e) {
		    	XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
		    }
		}
		return szFileData;
	}
	
	/**************************************************************************************
	 Function : xLFGetTargetPhoneV
	 Description : Baseband Version Get
	 Parameters
	 	- Send None
	Return
		- return : String
	***************************************************************************************/
	public static String xLFGetTargetPhoneV() {
		return SystemProperties.get("ril.sw_ver");
	}
	

	/**************************************************************************************
	 Function : xLFBatteryLifeCheck
	 Description : Battery Life Get (%) and check
	 Parameters
	 	- Send None
	Return
		- return : boolean(true/false)
	***************************************************************************************/
	public static boolean xLFBatteryLifeCheck() {
		
		// A missing or non-numeric capacity file reads as 0, which always fails the check below.
		int battLevel = xLFGetIntFromFile("/sys/class/power_supply/battery/capacity");
		
		/** Minimum Level Percent (%) */
		int nMinimumLevel = 15;
		
		XLFLib.LFLibDebug("DBG_WSS_LF","battery level ["+battLevel+"], Minimum Level ["+ nMinimumLevel+"]\n");
		
		boolean bRtnValue = false;
		// The threshold is inclusive: 15% passes, 14% does not.
		if (battLevel >= nMinimumLevel) {
			bRtnValue = true;
		}
		
		return bRtnValue;
	}
	
	/**************************************************************************************
	 Function : xLFGetIntFromFile
	 Description : LFGetIntFromFile
	 Parameters
	 	- szPath : path and file name
	Return
		- return : int
	***************************************************************************************/
	private static int xLFGetIntFromFile(String szPath) {
		int ret = 0;
		BufferedReader in = null;
		 
		try {
			in = new BufferedReader(new FileReader(szPath), 4096);
			// readLine returns null on an empty file, and parseInt then throws; that case and any
			// I/O error both leave the result at 0.
			ret = Integer.parseInt(in.readLine());
		}
		catch(RuntimeException runtimeException) {
			XLFLib.LFLibPrintException("DBG_WSS_LF","Can't open " + szPath);
		}
		catch(Exception exception){
			XLFLib.LFLibPrintException("DBG_WSS_LF","Can't open " + szPath);
		}
		finally{
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
			}
		}
		return ret;
	}
}

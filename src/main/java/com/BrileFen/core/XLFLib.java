package com.BrileFen.core;

import android.util.Log;

import com.BrileFen.cust.XLFTask;

/**************************************************************************************
 Description : XLF logging; every line begins with the calling class and method
***************************************************************************************/
public class XLFLib {

	public static void LFLibDebug(String szTag, String szMsg) {
		Log.d(szTag, xLFGetCaller() + szMsg);
	}

	public static void LFLibPrintException(String szTag, String szMsg) {
		Log.e(szTag, xLFGetCaller() + szMsg);
	}

	/* Private data (IDs, headers) is written only while the private log is on */
	public static void LFLibPrivateLog(String szTag, String szMsg) {
		if (XLFTask.GetPrivateLogState()) {
			Log.d(szTag, xLFGetCaller() + szMsg);
		}
	}

	/**
	 * Works at a fixed depth, so an extra wrapper between the caller and an LFLib method would log
	 * the wrapper instead.
	 */
	private static String xLFGetCaller() {
		// [0] getStackTrace, [1] xLFGetCaller, [2] the LFLib method, [3] its caller
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		String szClass = caller.getClassName();
		// Keeps the simple name: "com.BrileFen.core.XLFmsg" becomes "XLFmsg".
		szClass = szClass.substring(szClass.lastIndexOf('.') + 1);
		return "[" + szClass + "." + caller.getMethodName() + "] ";
	}
}

/*
 * Starts the local FOTA app and gives its other code static access to app-wide services. onCreate
 * records the application context, sets up the database and creates both task threads. A helper
 * thread then sends message 0 to the task thread once both handlers exist, and marks the app as
 * started. Most static helpers use the stored context, so they only work after onCreate. They open
 * database handles, fetch system services, check Wi-Fi, read the version and the wipe-data
 * preference, and reboot either after handing a delta to the native FOTA interface or into
 * recovery with a wipe command.
 */
package com.BrileFen;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.cust.XLFTask;
import com.BrileFen.cust.XLFUITask;
import com.BrileFen.db.XDB;
import com.BrileFen.db.XDBHelper;
import com.fensario.JNIFOTA;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**************************************************************************************
 Description : Local FOTA application: database, task threads, device services, reboots
***************************************************************************************/
public class XLFApplication extends Application {

	/**
	 * Becomes true only after message 0 has been passed to the send call; the tests poll it to
	 * know startup has finished.
	 */
	public static boolean bApplicationStarted = false;

	/**
	 * Null until onCreate runs, so every static helper below that reads it needs onCreate to have
	 * run first.
	 */
	private static Context m_Context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		m_Context = getApplicationContext();
		XLFLib.LFLibDebug("DBG_WSS_LF", "");

		// The database is set up before either task thread is created, so nothing those threads
		// handle can run ahead of it.
		XDB.xdbDBInit();
		new XLFTask();
		new XLFUITask();

		// Both task threads create their handlers after they start, so message 0 waits for them.
		new Thread(new Runnable() {
			public void run() {
				// Polls every 50 ms; an interrupt is only logged and the loop keeps waiting for
				// both handlers.
				while (XLFTask.LF_TaskHandler == null || XLFUITask.UI_TaskHandler == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					}
				}
				XLFmsg.LFSendMessage(0, null, null);
				// Set after the send, so a reader that sees true knows message 0 has already been
				// handed to the task handler.
				bApplicationStarted = true;
			}
		}).start();
	}

	public static Context getContext() {
		return m_Context;
	}

	/* Each call opens its own handle; the caller closes it */
	public static SQLiteDatabase xLFGetWritableDatabase() {
		return new XDBHelper(m_Context).getWritableDatabase();
	}

	public static SQLiteDatabase xLFGetReadableDatabase() {
		return new XDBHelper(m_Context).getReadableDatabase();
	}

	public static Object wsGetServiceManager(String szName) {
		return m_Context.getSystemService(szName);
	}

	public static boolean IsWiFiConnect() {
		ConnectivityManager cm = (ConnectivityManager) wsGetServiceManager(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns false both when there is no Wi-Fi network info and when the info exists but is
		// not connected.
		return info != null && info.isConnected();
	}

	public static void xLFShowToast(Context context, String szText, int nDuration) {
		XLFLib.LFLibDebug("DBG_WSS_LF", szText);
		Toast.makeText(context, szText, nDuration).show();
	}

	public static String xLFGetReleaseVer() {
		try {
			return m_Context.getPackageManager().getPackageInfo(m_Context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
			// Falls back to an empty string, after logging, if the package lookup throws.
			return "";
		}
	}

	public static boolean xLFGetWipeData() {
		// Defaults to true when WipeDataTag has never been saved, so a fresh install asks for a
		// wipe.
		return PreferenceManager.getDefaultSharedPreferences(m_Context).getBoolean("WipeDataTag", true);
	}

	public static void xLFSetLFStatus(int nStatus) {
		// The status goes only to the debug log; nothing is stored.
		XLFLib.LFLibDebug("DBG_WSS_LF", "LF status : " + nStatus);
	}

	/* Writes the delta to the FOTA partition, sets the update flag and reboots */
	public static void LFAppReBoot(String szDeltaPath) {
		JNIFOTA jni = new JNIFOTA();
		// Both native results go only to the log line below; the reboot runs whatever values they
		// return.
		long nWritten = jni.FOTA_SetWriteDelta(szDeltaPath);
		int nFlag = jni.FOTA_SetFlag();
		XLFLib.LFLibDebug("DBG_WSS_LF", "delta written : " + nWritten + ", flag : " + nFlag);
		PowerManager pm = (PowerManager) wsGetServiceManager(Context.POWER_SERVICE);
		// A null reason asks for a normal reboot, which the tests read back as a single null
		// entry.
		pm.reboot(null);
	}

	/* Reboots to recovery with a wipe-data command */
	public static void LFAppReBootWithoutDelta() throws IOException {
		File command = new File("/cache/recovery/command");
		// Creates /cache/recovery if it is missing, so the FileWriter can open the command file.
		command.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(command);
		try {
			writer.write("--wipe_data\n");
		} finally {
			// Closing in finally still happens if the write throws; the exception then propagates
			// before any reboot is requested.
			writer.close();
		}
		PowerManager pm = (PowerManager) wsGetServiceManager(Context.POWER_SERVICE);
		// The recovery reason boots into recovery, which reads the command file written above.
		pm.reboot("recovery");
	}
}

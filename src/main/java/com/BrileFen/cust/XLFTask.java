/*
 * Runs a dedicated looper thread whose handler drives the update sequence: each message carries an
 * XLFmsg.LFMsgItem whose numeric type selects one step, and steps chain by posting further types
 * through XLFmsg.LFSendMessage or raising events through XLFEvent.LFSetEvent. The status stored in
 * XDB decides what follows initialization and server connection. Static flags shared with other
 * classes record task and library initialization, whether a sync is running (which also starts or
 * releases a wake lock through XLFTpAdapter) and whether download percentage drawing is active.
 * LF_TaskHandler stays null until run has created it on the new thread.
 */
package com.BrileFen.cust;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFEvent;
import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.db.XDB;
import com.BrileFen.db.XDBAdapter;
import com.BrileFen.tp.XLFTpAdapter;
import com.BrileFen.tp.XNetRetryConnectTimer;
import com.BrileFen.ui.XUiAdminActivity;
import com.BrileFen.ui.XUiDownloadProgress;

/**************************************************************************************
 Description : This Class is Handler and Manage XLF Message Sequence
             : Event Handling 
***************************************************************************************/
public class XLFTask implements Runnable {

	/**
	 * Bound to the task thread's looper because it is created inside run after Looper.prepare;
	 * null until that thread reaches that point.
	 */
	public static Handler LF_TaskHandler = null;
	
	/**
	 * In this class it is only ever cleared, by message type 2, either after initialization or
	 * when Wi-Fi is down.
	 */
	public static boolean isInitializing = false;  //for sequence
	/**
	 * Set when message type 0 is handled; once true, constructing another XLFTask starts no new
	 * thread.
	 */
	public static boolean g_TaskInit = false;

	/**
	 * Set by message type 2; message type 4 refuses to connect and shows a toast while it is
	 * false.
	 */
	public static boolean g_IsLFInitialized = false;
	
	/**
	 * Cleared on connect failure, connect abort, download abort and finish (types 5, 9, 10, 12).
	 */
	static private  boolean m_bDrawingPercentageStates = false;
	
	public static boolean XLF_PRIVATE_LOG_ON = true;
	/**
	 * Change it through SetSyncMode so the wake lock follows the flag.
	 */
	public static boolean XLF_InSync = false;

	
	public XLFTask() {
		if (!g_TaskInit) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	/**************************************************************************************
	Function	: run
	Description	: Runs the task looper and its message handler
	Parameters
		 - Send None
	Return
		 - return : None
	***************************************************************************************/
	public void run() {
		// Looper.prepare must run before the Handler is created, since the Handler attaches to the
		// current thread's looper; Looper.loop then blocks and dispatches messages on this thread.
		Looper.prepare();
		LF_TaskHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// The boolean result is discarded, and an InterruptedException is only logged,
					// so the loop keeps serving later messages.
					LFTaskHandler(msg);
				} catch (InterruptedException e) {
					XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
				}
			}
		};
		
		Looper.loop();
	}
	
	/**************************************************************************************
	Function	: LFTaskHandler
	Description	: Handles one XLFmsg message
	Parameters
		 - msg : message carrying an XLFmsg.LFMsgItem
	Return
		 - return : true only when the message has no item
	***************************************************************************************/
	public boolean LFTaskHandler(Message msg) throws InterruptedException {

		XLFmsg.LFMsgItem message = null;
		
		boolean bReturn = true;
		
		// A message without an obj is ignored and returns true; every message with an item returns
		// false, including unknown types.
		if(msg.obj != null)
		{
			message = (XLFmsg.LFMsgItem) msg.obj;
		}
		else
		{
			return bReturn;
		}

		XLFLib.LFLibDebug("DBG_WSS_LF", "Task : "+message.type);
		// Example trace: type 0 with Wi-Fi posts 2; type 2 calls LFInitAdpEXTInit, which for
		// status 0 posts 4; type 4 with status 0 clears the delta table, raises event 1 and posts
		// 15 for the certification check.
		switch (message.type) {
		case 0:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_OS_INITIALIZED");
			g_TaskInit=true;
			// Without Wi-Fi no follow-up message is posted from here.
			if(XLFApplication.IsWiFiConnect())
			{
				XLFmsg.LFSendMessage(2,null,null);
			}
			break;
		case 2:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_INIT");
			
			if(XLFApplication.IsWiFiConnect())
			{
				// LFInitAdpEXTInit returns true for every status, so the flags below are set
				// whenever Wi-Fi is connected.
				boolean bInitStatus = LFInitAdpEXTInit(); 
				if(bInitStatus)
				{
					XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_INIT : Initialized");
					g_IsLFInitialized=true;
					isInitializing = false;
				}else{
					XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_INIT : Not Initialized");
				}
			}
			else
			{
				isInitializing = false;
				XLFLib.LFLibPrintException("DBG_WSS_LF", "BrileFen in Not Init!!");
				
			}
			break;
		case 3:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_TP_OPEN");
			break;
		case 4:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_SERVER_CONNECT");
			/**Network Connection..*/
			if(g_IsLFInitialized)
			{
				int nStatus= XDB.xdbGetLFCurrentStatus();
				
				XLFLib.LFLibDebug("DBG_WSS_LF", "nStatus : "+nStatus);
				
				// Sync mode, with its wake lock, is switched on before the status is examined;
				// statuses other than 0, 20, 40 and 50 take no further action here.
				SetSyncMode(true);
				switch(nStatus)
				{
					case 0:
						/****Reset the Delta table*/
						XDBAdapter.xLFDeltaAllClear();
						XLFLib.LFLibDebug("DBG_WSS_LF", "Delete Delta File");
						XLFEvent.LFSetEvent(null, 1);
						XLFmsg.LFSendMessage(15,null,null);
					break;
					// Battery threshold is 15 percent: a capacity of 14 raises low-battery event
					// 24 and records the status text, while 15 posts type 6 to start the download;
					// an unreadable capacity file reads as 0 and counts as low.
					case 20:
						/**Low battery*/
						if(!XLFDevinfAdapter.xLFBatteryLifeCheck())
						{
							XLFLib.LFLibDebug("DBG_WSS_LF", "Low Battery");
							XDB.xdbSetDownloadStatus("Low Battery");
							XLFEvent.LFSetEvent(null, 24);
						}else{
							XLFmsg.LFSendMessage(6,null,null);
						}
						break;
					// Both statuses raise event 11 and then post type 8 to report the download
					// result.
					case 40:
					case 50:
						XLFEvent.LFSetEvent(null, 11);
						XLFmsg.LFSendMessage(8,null,null);
						break;
				}
			}else{
				/**LF not init*/
				XLFLib.LFLibDebug("DBG_WSS_LF", "g_IsLFInitialized is false.");
				XLFApplication.xLFShowToast(XLFApplication.getContext(),
						XLFApplication.getContext().getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG);
			}
			break;
		case 5:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_SERVER_CONNECT_FAIL");
			/**Network Connection fail msg.*/
			DownloadSetDrawingPercentage(false);
			XLFTpAdapter.LFTPClose();
			XLFEvent.LFSetEvent(null, 2);
			break;
		case 6:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_DOWNLOAD_START");
			XUiDownloadProgress.wssLFUiDownloadProgressInit();
			// Types 6, 8, 15 and 16 share one pattern: with Wi-Fi the matching XLFTpAdapter call
			// runs, otherwise a toast is shown and sync mode is ended, which releases the wake
			// lock.
			if(XLFApplication.IsWiFiConnect())
				XLFTpAdapter.xGetDeltafileFromServer();
			else{
				XLFApplication.xLFShowToast (XLFApplication.getContext(), XLFApplication.getContext().
						getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG );
				SetSyncMode(false);
			}
			break;
		case 7:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_RESUME_DOWNLOAD_START");
			break;
		case 8:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_REPORT_DOWNLOAD_STATE");
			if(XLFApplication.IsWiFiConnect())
			{
				XLFTpAdapter.xUpdateResultReport();
			}
			else{
				XLFApplication.xLFShowToast (XLFApplication.getContext(), XLFApplication.getContext().
						getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG );
				SetSyncMode(false);
			}
			break;
		case 9:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_CONNECT_ABORT");
			XLFTpAdapter.LFTPClose();
			// DOWNLOAD STATE NOT CHANGE
			DownloadSetDrawingPercentage(false);
			break;
		case 10:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_DOWNLOAD_ABORT");
			DownloadSetDrawingPercentage(false);
			XLFTpAdapter.LFTPClose();
			// Only a user cancel resets the status to 0 and deletes the delta package; clearing
			// the cancel flag afterwards keeps a later abort from repeating this. Other aborts
			// leave the stored status as it was.
			if(XLFTpAdapter.xLFGetUsercancelFlag())
			{
				/**StatusDelete*/
				XDB.xdbSetLFCurrentStatus(0);
				boolean bCheck = XDBAdapter.xLFDeleteDeltaPkgFile();
				if(bCheck)
					XLFLib.LFLibDebug("DBG_WSS_LF","Delete Success..");
				XLFTpAdapter.xLFSetUsercancelFlag(false);
			}
			break;
		case 11:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_FOTA_REBOOT_COMMAND");
				// The path is built by plain concat with no separator added, so the directory
				// value from XDB must already end with one.
				String szPath = XDB.xdbFileGetDeltaPathFromIndex();
				String szFullPath = szPath.concat(XDBAdapter.xLFGetDeltaFileID());
			try {
				XLFApplication.LFAppReBoot(szFullPath);
			} catch (Exception e) {
				XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
			}
			break;
		case 12:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_FINISH");
			DownloadSetDrawingPercentage(false);
			XLFTpAdapter.LFTPClose();
			break;
		case 13:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_SERVER_RETRY_CONNECT");
			// Sync mode stays on, keeping the wake lock, while XNetRetryConnectTimer handles the
			// retry.
			SetSyncMode(true);
			// RETRY, UI PROCESS //
			new XNetRetryConnectTimer(true);
			break;
		case 14:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_REBOOT_COMMAND_WIPE_DATA");
			try {
				XLFApplication.LFAppReBootWithoutDelta();
			} catch (Exception e) {
				XLFLib.LFLibPrintException("DBG_WSS_LF",  e.toString());
			}
			break;
			
		case 15:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_USER_CERTIFICATION_CHECK");
			if(XLFApplication.IsWiFiConnect())
			{
				XLFTpAdapter.xCheckUserCertification();
			}
			else{
				XLFApplication.xLFShowToast (XLFApplication.getContext(), XLFApplication.getContext().
						getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG );
				SetSyncMode(false);
			}
			break;
		case 16:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_DEVICE_VERSION_CHECK");
			if(XLFApplication.IsWiFiConnect())
			{
				XLFTpAdapter.xCheckDeviceVersion();
			}
			else{
				XLFApplication.xLFShowToast (XLFApplication.getContext(), XLFApplication.getContext().
						getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG );
				SetSyncMode(false);
			}
			break;
			
		case 17:
			XLFLib.LFLibDebug("DBG_WSS_LF", "XMSG_LF_END");
			XUiAdminActivity.xLFAdminActivityFinish(); // FINISH XLF Server Connect Activity..
			break;	
		default:
			break;
		}
		bReturn = false;
		return bReturn;
	}
	
	/**************************************************************************************
	Function	: LFInitAdpEXTInit
	Description	: Starts the next step for the current status
	Parameters
		- Send : None
	Return
		- return : boolean
	***************************************************************************************/
	public static boolean LFInitAdpEXTInit(){

		// Status 0, 40 and 50 all lead to a server connect (type 4); 20 raises event 6, 60 raises
		// event 7, and any other status does nothing. The method returns true in every case.
		int nStatus = XDB.xdbGetLFCurrentStatus();
		
		XLFLib.LFLibDebug("DBG_WSS_LF", "nStatus ["+nStatus+"]");

		switch (nStatus) {
			case  0:
				XLFmsg.LFSendMessage(4, null, null);
				break;
			case  40:
			case  50:
				XLFmsg.LFSendMessage(4, null, null);
				break;
			case 20:
				XLFEvent.LFSetEvent(null, 6);
				break;
			case 60:
				XLFEvent.LFSetEvent(null, 7);
				break;
		 	default:
				break;
		}

		return true;
	}
	
	
	
	
	/**************************************************************************************
	Function	: DownloadSetDrawingPercentage
	Description	: status save
	Parameters
		- bState : status
	Return
		- return : None
	***************************************************************************************/
	public static  void DownloadSetDrawingPercentage(boolean bState)
	{
		// Stores the flag read back by DownloadGetDrawingPercentage; message handling above only
		// ever sets it to false.
		m_bDrawingPercentageStates = bState;
	}
	
	/**************************************************************************************
	Function	: DownloadGetDrawingPercentage
	Description	: status get
	Parameters
		- Send : None
	Return
		- return : boolean
	***************************************************************************************/
	public static boolean DownloadGetDrawingPercentage()
	{
		return m_bDrawingPercentageStates;
	}

	/**************************************************************************************
	Function	: SetSyncMode
	Description	: XLF_InSync
	Parameters
		- bState : sync state
	Return
		- return : None
	***************************************************************************************/
	public static void SetSyncMode(boolean bState)
    {    
        // The wake lock call is made on every call, even when the flag already holds that value.
        XLF_InSync = bState;
        
        if(XLF_InSync) {
            XLFTpAdapter.xWakeLockStart();
        } else {
            XLFTpAdapter.xWakeLockRelease();
        }
    }

	/**************************************************************************************
	Function	: GetSyncMode
	Description	: XLF_InSync GET..
	Parameters
		- Send : None
	Return
		- return : boolean
	***************************************************************************************/
    public static boolean GetSyncMode() { return XLF_InSync; }
	/**************************************************************************************
	Function	: GetPrivateLogState
	Description	: XLF_PRIVATE_LOG_ON GET
	Parameters
		- Send : None
	Return
		- return : boolean
	***************************************************************************************/
    public static boolean GetPrivateLogState() { return XLF_PRIVATE_LOG_ON; }
			
}

/*
 * Runs a dedicated background thread with its own Looper and turns UI event messages into screens.
 * Each message's LFMsgItem type selects a debug log plus a dialog launch, a progress refresh, a
 * toast or a follow-up message. Constructing the class starts the thread, and run publishes the
 * static UI_TaskHandler that senders post to. Type 7 also runs the delta CRC check from XDBAdapter
 * on this thread before it picks the next dialog.
 */
package com.BrileFen.cust;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.db.XDBAdapter;
import com.BrileFen.ui.XUiDownloadProgress;
import com.BrileFen.ui.XUiLFDialogActivity;

public class XLFUITask implements Runnable {
	/**
	 * Static and shared by all instances. It is assigned only once run executes on the started
	 * thread, so it is null before that, and each new instance replaces it with a handler bound to
	 * its own thread.
	 */
	public static Handler UI_TaskHandler;

	/**
	 * Binds the handler to this thread's Looper and then blocks in Looper.loop, so every
	 * handleMessage call and everything it triggers runs on this one thread, one message at a
	 * time.
	 */
	@Override
	public void run() {
		/* Give this thread its own message queue for UI events */
		Looper.prepare();
		// The no-argument Handler constructor binds to the calling thread's Looper, which is why
		// Looper.prepare must come first.
		UI_TaskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LFUIEvent(msg);
			}
		};
		Looper.loop();
	}

	/* Returns true only when the message carries no item */
	public boolean LFUIEvent(Message msg) {
		boolean ret = true;
		// A null obj is ignored. Any non-null obj must be an XLFmsg.LFMsgItem, or the cast throws
		// ClassCastException.
		if (msg.obj != null) {
			XLFmsg.LFMsgItem objMsgItem = (XLFmsg.LFMsgItem) msg.obj;

			switch (objMsgItem.type) {
				case 1 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_SERVER_CONNECT");
					xLFShowDialog(1);
					break;
				case 2 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_SERVER_CONNECT_FAIL");
					xLFShowDialog(2);
					break;
				case 3 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_DOWNLOAD_PROGRESS");
					xLFShowDialog(3);
					break;
				case 4 :
					// A percent of 101 refreshes the download info but not the dialog's progress
					// view.
					XLFTask.DownloadSetDrawingPercentage(true);
					XUiDownloadProgress.wssLFUiUpdateDownloadInfo();
					if (XUiDownloadProgress.wssLFUiGetDownloadPercent() <= 100)
						XUiLFDialogActivity.wssDmUiUpdateDownloadProgress();
					break;
				case 5 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_DOWNLOAD_COMPLETE");
					xLFShowDialog(5);
					break;
				case 6 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_RESUME_DOWNLOAD");
					// Instead of showing anything, the resume event posts a new type-4 message
					// with null payloads through XLFmsg.
					XLFmsg.LFSendMessage(4, null, null);
					break;
				case 7 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_INSTALL_CONFRIM");
					// The wait dialog (18) opens first, then the package CRC is computed here; a
					// match opens dialog 17 and a mismatch opens dialog 15.
					xLFShowDialog(18);
					if(XDBAdapter.xLFCheckDeltaCRC())
						xLFShowDialog(17);
					else
						xLFShowDialog(15);
					break;
				case 8 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_MEMORY_FULL");
					xLFShowDialog(8);
					break;
				case 9 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_NOUPDATE_AVAILABLE");
					xLFShowDialog(9);
					break;
				case 10 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_MODEL_NOT_REGISTERED");
					xLFShowDialog(10);
					break;
				case 11 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_SERVER_CONNECT_FOR_REPORT_DOWNLOAD_STATE");
					xLFShowDialog(11);
					break;
				case 12 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_REMOVE_DIALOG_SERVER_CONNECT_FOR_REPORT_DOWNLOAD_STATE");
					xLFShowDialog(12);
					break;
				case 13 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_REMOVE_WIFI_CONNECTING");
					xLFShowDialog(13);
					break;
				case 14 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_WIFI_CONNECTING_FAIL_TOAST");
					// Unlike the other cases, this shows a long toast through the application
					// context instead of opening the dialog activity.
					XLFApplication.xLFShowToast(XLFApplication.getContext(), XLFApplication.getContext().getString(R.string.WS_LF_STR_WIFI_CONNECTFAIL),
							Toast.LENGTH_LONG);
					break;
				case 15 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_CRC_FAIL");
					xLFShowDialog(15);
					break;
				case 16 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_WIFI_CONNECTING");
					xLFShowDialog(16);
					break;
				case 17 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_PHONE_REBOOT");
					xLFShowDialog(17);
					break;
				case 18 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_CRC_CHECK_PLEASE_WAIT");
					xLFShowDialog(18);
					break;
				case 19 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_INVALID_TAG_DATA");
					xLFShowDialog(19);
					break;
				case 20 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_LATEST_VERSION");
					xLFShowDialog(20);
					break;
				case 21 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_UPDATE_SUCCESS");
					xLFShowDialog(21);
					break;
				case 22 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_AUTH_ERROR");
					xLFShowDialog(22);
					break;
				case 23 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LT_EVENT_UI_DELTA_DOWNLOADING");
					xLFShowDialog(23);
					break;
				case 24 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LT_EVENT_UI_DELTA_DOWNLOADING");
					xLFShowDialog(24);
					break;
				case 0 :
					XLFLib.LFLibDebug("DBG_WSS_LF", "LF_EVENT_UI_NONE");
					break;
				default :
					break;
			}
			// Reached for every item type, including 0 and unknown ones, so any non-null item
			// gives false.
			ret = false;
		}
		return ret;
	}
	/**
	 * Starts XUiLFDialogActivity with the numeric id as the Intent action; for example, id 18
	 * gives action "18" with a null data URI.
	 */
	private void xLFShowDialog(int id){
		XLFLib.LFLibDebug("DBG_WSS_LF", "id:"+id);
		Intent notifyIntent = new Intent(String.valueOf(id),null,XLFApplication.getContext(),XUiLFDialogActivity.class);
		// NEW_TASK is required because the start comes from the application context, not an
		// activity. CLEAR_TOP removes activities stacked above an existing instance of the dialog
		// activity.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		XLFApplication.getContext().startActivity(notifyIntent);
	}
	/**
	 * The constructor returns without waiting for run, so UI_TaskHandler may still be null or
	 * stale right after it.
	 */
	public XLFUITask() {
		Thread t = new Thread(this);
		t.start();
	}
}

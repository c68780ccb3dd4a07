/*
 * Handles an incoming intent by forwarding it to XUiAdminActivity when the application has
 * started, sync mode is off and XUiAdminActivity.resolveIntent accepts the intent. Otherwise the
 * activity only finishes, and it shows a toast if sync mode is on. If the application has not
 * started yet, a background thread waits for it and then posts the launching intent to the
 * handler, which runs the same checks. In that case the activity itself finishes at once.
 */
package com.BrileFen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;
import com.BrileFen.cust.XLFTask;

public class XUiTempNFCActivity extends Activity {
	Context m_Context;
	xLFServiceStartThread serviceStartThread;
	/* handler message */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			XLFLib.LFLibDebug("DBG_WSS_LF", "SERVICE INIT FINISHED");
			switch (msg.what) {
			case 1:
			{
				XLFLib.LFLibDebug("DBG_WSS_LF", "XCOMMON_LF_APPLICATION_STARTED_ACTION");
				boolean bInSync = XLFTask.GetSyncMode();
				XLFLib.LFLibDebug("DBG_WSS_LF", "bInSync : " + bInSync);
				if (!bInSync) {

					if (XUiAdminActivity.resolveIntent((Intent) msg.obj)) {
						Intent ndefIntent = new Intent(m_Context,
								XUiAdminActivity.class);
						ndefIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(ndefIntent);
						finish();
					} else {
						finish();
					}

				} else {
					XLFApplication.xLFShowToast(XLFApplication.getContext(),XLFApplication.getContext().getString(R.string.WS_LF_STR_IN_SYNC), Toast.LENGTH_LONG);
					finish();
				}
			}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		
		m_Context = this;
		if (!XLFApplication.bApplicationStarted) {
			// The launching intent is handed to the thread, because the decision is made later in
			// the handler after this activity has finished.
			serviceStartThread = new xLFServiceStartThread( handler, 1,getIntent());
			serviceStartThread.start();
			finish();

		} else {
			boolean bInSync = XLFTask.GetSyncMode();
			XLFLib.LFLibDebug("DBG_WSS_LF", "bInSync : " + bInSync);
			if (!bInSync) {

				if (XUiAdminActivity.resolveIntent(getIntent())) {
					Intent ndefIntent = new Intent(this, XUiAdminActivity.class);
					ndefIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(ndefIntent);
					finish();
				} else {
					finish();
				}

			} else {
				XLFApplication.xLFShowToast(XLFApplication.getContext(),XLFApplication.getContext().getString(R.string.WS_LF_STR_IN_SYNC), Toast.LENGTH_LONG);
				finish();
			}
		}
										
	}

	private class xLFServiceStartThread extends Thread {
		Message msg = null;
		Handler mHandler;

		xLFServiceStartThread(Handler h, int what,Intent intent) {
			mHandler = h;
			if (msg == null) {
				XLFLib.LFLibDebug("DBG_WSS_LF", "msg is null");
				msg = new Message();

			}
			msg.what = what;
			msg.obj = intent;
		}

		@Override
		public void run() {
			XLFLib.LFLibDebug("DBG_WSS_LF", "Run Start");
			int nStartTargetCnt = 0;
			// Checks the started flag up to 20 times and sleeps 500 ms after each miss, so it
			// waits at most about 10 seconds. The message is sent even if the application never
			// starts.
			while (nStartTargetCnt++ < 20) {
				// wait until the LF application has started
				if (XLFApplication.bApplicationStarted) {
					break;
				} else {
					try {
						XLFLib.LFLibDebug("DBG_WSS_LF", "Waiting for LF Application Start");
						Thread.sleep(500);
					} catch (Exception e) {
						XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					}
				}
			}
			mHandler.sendMessage(msg);
		}
	}
	
}

/*
 * Shows one Local FOTA dialog per launch. onCreate reads a numeric dialog id from the intent
 * action into the static mDialogId. onResume drops any cached dialog with that id and calls
 * LFUiPopUp, which removes the dialogs the new one replaces and has the framework build it through
 * onCreateDialog. Most dialogs report the user's choice through XLFmsg messages, the XLFTpAdapter
 * cancel flag, timer shutdowns and XDB status writes, then finish the activity. Timed dialogs (17,
 * 20, 21, 24) pass a XUICloseTimerTask to xLFScheduleClose, whose background Timer later does the
 * follow-up work.
 */
package com.BrileFen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.cust.XLFTask;
import com.BrileFen.db.XDB;
import com.BrileFen.db.XDBAdapter;
import com.BrileFen.tp.XLFTpAdapter;
import com.BrileFen.tp.XNetRetryConnectTimer;
import com.BrileFen.tp.XNetworkConnectTimer;
import com.BrileFen.tp.XWiFiConnectTimer;

import java.util.Timer;
import java.util.TimerTask;

/*
 * XUiLFDialogActivity - shows the Local FOTA dialogs; the dialog id comes in as the intent action
 *
 */
public class XUiLFDialogActivity extends Activity {
	/**
	 * Static, so every instance of this activity shares it. It keeps the last id parsed in
	 * onCreate, and onResume acts only when it is above zero.
	 */
	public static int mDialogId = 0;
	/**
	 * Set each time dialog 3 is built and read by wssDmUiUpdateDownloadProgress. It stays null
	 * until the first download dialog is created.
	 */
	public static XUiDownloadProgress mDownloadProgress;
	/**
	 * Last instance that ran onCreate; onResume removes the current dialog through this reference
	 * rather than through this.
	 */
	private static Activity mDialogActivity;
	// The pending close of a timed dialog; a rebuild on resume cancels it before scheduling anew
	private Timer mCloseTimer = null;

	/**
	 * The intent action must hold a decimal integer: Integer.parseInt throws NumberFormatException
	 * for a null or non-numeric action, and nothing here catches it. The dialog is shown in
	 * onResume, not here, so it is built again each time the activity returns to the foreground.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mDialogActivity = this;
		String sid = getIntent().getAction();
		mDialogId = Integer.parseInt(sid);

	}

	/**
	 * Runs on every return to the foreground. Removing the managed dialog first makes the
	 * framework call onCreateDialog again instead of reusing a cached instance. Its listeners,
	 * messages and timers are therefore set up anew, and for timed dialogs the close delay
	 * restarts. An id of zero or less shows nothing.
	 */
	@Override
	protected void onResume() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		XLFLib.LFLibDebug("DBG_WSS_LF", "dialogId : " + mDialogId);
		try {
			if (mDialogId > 0) {
				if (mDialogActivity != null)
					mDialogActivity.removeDialog(mDialogId);
				LFUiPopUp(mDialogId);
			}
		} catch (Exception er) {
			// Any exception from removing or showing is only logged, so super.onResume below is
			// still reached, as the framework requires.
			XLFLib.LFLibPrintException("DBG_WSS_LF", er.toString());
		}
		super.onResume();
	}

	/**
	 * Shows dialog id after removing the dialogs it replaces, such as 1, 3, 11, 16 or 18. Ids 5,
	 * 12 and 13 only remove a dialog and finish the activity. Ids with no case, such as 4 or 14,
	 * do nothing and leave the activity open with no dialog. The result is true in every case.
	 */
	public boolean LFUiPopUp(int id) {
		XLFLib.LFLibDebug("DBG_WSS_LF", "id " + id);
		switch (id) {

		case 1:
			removeDialog(16);
			showDialog(1);
			break;

		case 2:
			removeDialog(1);
			removeDialog(11);
			showDialog(2);
			break;

		case 3:
			removeDialog(1);
			showDialog(3);
			break;

		// Closes the download dialog and the activity without showing anything new.
		case 5:
			removeDialog(3);
			finish();
			break;

		case 6:
			removeDialog(16);
			showDialog(6);
			break;

		case 7:
			removeDialog(16);
			removeDialog(3);
			removeDialog(11);
			showDialog(7);
			break;

		case 8:
			removeDialog(1);
			showDialog(8);
			break;

		case 9:
			removeDialog(1);
			showDialog(9);
			break;

		case 10:
			removeDialog(1);
			showDialog(10);
			break;

		case 11:
			removeDialog(16);
			removeDialog(3);
			showDialog(11);
			break;

		case 12:
			removeDialog(11);
			finish();
			break;

		case 13:
			removeDialog(16);
			finish();
			break;

		case 15:
			removeDialog(18);
			showDialog(15);
			break;

		// Dialogs 16 and 19 remove nothing first, so any dialog already up stays underneath them.
		case 16:
			showDialog(16);
			break;

		case 17:
			removeDialog(18);
			showDialog(17);
			break;

		case 18:
			removeDialog(3);
			removeDialog(11);
			showDialog(18);
			break;

		case 19:
			showDialog(19);
			break;

		case 20:
			removeDialog(1);
			showDialog(20);
			break;

		case 21:
			removeDialog(1);
			showDialog(21);
			break;

		case 22:
			removeDialog(1);
			showDialog(22);
			break;

		case 23:
			removeDialog(1);
			showDialog(23);
			break;

		case 24:
			removeDialog(1);
			showDialog(24);
			break;
		default:
		}

		return true;
	}

	/**
	 * The framework calls this from showDialog only when no cached dialog with that id exists, so
	 * each case runs once per removeDialog and showDialog pair. Most cases also install a key
	 * listener that consumes only the menu key. Back still reaches the cancel listener wherever
	 * the dialog is cancelable.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog prgDlg = null;
		switch (id) {
		case 1: // connecting to server
			prgDlg = new ProgressDialog(this);
			dialog = prgDlg;
			prgDlg.setIcon(android.R.drawable.ic_dialog_info);
			prgDlg.setIconAttribute(android.R.attr.alertDialogIcon);
			prgDlg.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE);
			prgDlg.setMessage(getString(R.string.WS_LF_STR_CONNECTING_SERVER));
			// Cancelling with back and pressing Cancel take the same steps: stop both connect
			// timers, raise the user-cancel flag in XLFTpAdapter, send message 10 and close the
			// activity.
			prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					XNetworkConnectTimer.endTimer();
					XNetRetryConnectTimer.endTimer();
					XLFTpAdapter.xLFSetUsercancelFlag(true);
					XLFmsg.LFSendMessage(10, null,
							null);
					finish();
				}
			});

			prgDlg.setButton(getString(R.string.WS_LF_STR_COMMON_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							XNetworkConnectTimer.endTimer();
							XNetRetryConnectTimer.endTimer();
							XLFTpAdapter.xLFSetUsercancelFlag(true);
							XLFmsg.LFSendMessage(10,
									null, null);
							finish();
						}
					});
			prgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// Returning true consumes the menu key; every other key, back included, goes
					// on to default handling.
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			break;

		case 2: // connecting to server failed
			// Runs when the dialog is built, not when it is dismissed. Dialogs 8, 9, 10, 15, 19,
			// 22 and 23 do the same, while 6 and 7 do not.
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_CONNECTING_SERVER_FAIL)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// OK and back both remove the dialog and finish without sending any message.
					removeDialog(2);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(2);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 3: // download progress
			XLFLib.LFLibDebug("DBG_WSS_LF",
					"LF_EVENT_UI_DOWNLOAD_PROGRESS");

			// Also stored in the static field so wssDmUiUpdateDownloadProgress can reach it; the
			// field is overwritten each time this case runs.
			dialog = mDownloadProgress = new XUiDownloadProgress(
					this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							XLFLib.LFLibDebug("DBG_WSS_LF", "whichButton : " + whichButton);
							switch (whichButton) {
							// The negative button raises the user-cancel flag before closing. The
							// positive button only closes the activity and leaves the flag
							// untouched.
							case DialogInterface.BUTTON_NEGATIVE:
								XLFLib.LFLibDebug("DBG_WSS_LF",
										"Cancel button clicked...");
								XLFTpAdapter.xLFSetUsercancelFlag(true);
								finish();
								break;
							case DialogInterface.BUTTON_POSITIVE:
								XLFLib.LFLibDebug("DBG_WSS_LF",
										"Hiden button clicked...");
								finish();
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							XLFLib.LFLibDebug("DBG_WSS_LF",
									"Back button clicked...");
							// Back acts like the negative button: flag raised, then close.
							XLFTpAdapter.xLFSetUsercancelFlag(true);
							finish();

						}
					});
			break;

		case 8: // memory full
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_MEMORY_FULL)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					// OK and back both send message 8 after removing the dialog.
					removeDialog(8);
					XLFmsg.LFSendMessage(8, null,
							null);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(8);
					XLFmsg.LFSendMessage(8, null,
							null);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 9: // no update available
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_NO_UPDATE_AVAILABLE)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Dialogs 9, 10, 19 and 22 share this shape: OK and back remove the dialog and
					// finish, sending nothing.
					removeDialog(9);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(9);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 10: // model not registered
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_MODEL_NOT_REGISTER)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					removeDialog(10);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(10);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 11: // connecting to server for report
			prgDlg = new ProgressDialog(this);
			dialog = prgDlg;
			prgDlg.setIcon(android.R.drawable.ic_dialog_info);
			prgDlg.setIconAttribute(android.R.attr.alertDialogIcon);
			prgDlg.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE);
			prgDlg.setMessage(getString(R.string.WS_LF_STR_CONNECTING_SERVER_FOR_REPORT));
			// Unlike dialog 1, cancelling here stops only XNetworkConnectTimer and leaves
			// XNetRetryConnectTimer alone. The flag and message 10 are the same.
			prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					XNetworkConnectTimer.endTimer();
					XLFTpAdapter.xLFSetUsercancelFlag(true);
					XLFmsg.LFSendMessage(10, null,
							null);
					finish();
				}
			});

			prgDlg.setButton(getString(R.string.WS_LF_STR_COMMON_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							XNetworkConnectTimer.endTimer();
							XLFTpAdapter.xLFSetUsercancelFlag(true);
							XLFmsg.LFSendMessage(10,
									null, null);
							finish();
						}
					});
			prgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			break;

		case 15: // delta CRC error
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_CRC_ERROR)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					removeDialog(15);
					// Both exits record the status string "CRC Error" through XDB before sending
					// message 8.
					XDB.xdbSetDownloadStatus("CRC Error");
					XLFmsg.LFSendMessage(8, null,
							null);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(15);
					XDB.xdbSetDownloadStatus("CRC Error");
					XLFmsg.LFSendMessage(8, null,
							null);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 16: // Wi-Fi connecting
			prgDlg = new ProgressDialog(this);
			dialog = prgDlg;
			prgDlg.setIcon(android.R.drawable.ic_dialog_info);
			prgDlg.setIconAttribute(android.R.attr.alertDialogIcon);
			prgDlg.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE);
			prgDlg.setMessage(getString(R.string.WS_LF_STR_WIFI_CONNECTING));
			// Cancelling sends no message. It calls xWakeLockRelease, stops the Wi-Fi connect
			// timer and closes.
			prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(16);
					XLFTpAdapter.xWakeLockRelease();
					XWiFiConnectTimer.endTimer();
					finish();
				}
			});

			prgDlg.setButton(getString(R.string.WS_LF_STR_COMMON_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(16);
							XLFTpAdapter.xWakeLockRelease();
							XWiFiConnectTimer.endTimer();
							finish();
						}
					});
			prgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			break;

		case 17: // restarting now, closed by timer

			// After 2000 ms the task runs on the Timer thread, unless a later xLFScheduleClose
			// call cancels it first.
			XUICloseTimerTask mytime = new XUICloseTimerTask(
					17);
			xLFScheduleClose(mytime, 2000);

			prgDlg = new ProgressDialog(this);
			prgDlg.setMessage(getString(R.string.WS_LF_STR_FOTA_NowRestart));
			prgDlg.setIndeterminate(true);
			// Not cancelable, so back cannot dismiss it; only the timer task removes it and
			// finishes the activity.
			prgDlg.setCancelable(false);
			prgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			dialog = prgDlg;
			break;

		case 18: // please wait

			prgDlg = new ProgressDialog(this);
			prgDlg.setMessage(getString(R.string.WS_LF_STR_PlzWait));
			prgDlg.setIndeterminate(true);
			// No timer and not cancelable, so dialog 18 stays until LFUiPopUp removes it while
			// showing 15 or 17.
			prgDlg.setCancelable(false);
			prgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			dialog = prgDlg;
			break;

		case 23: // delta download confirm
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_DELTA_DOWNLOADING)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// OK removes the dialog and sends message 4; Cancel and back only close.
					removeDialog(23);
					XLFmsg.LFSendMessage(4, null,
							null);
					finish();
				}
			})
			.setNegativeButton(R.string.WS_LF_STR_COMMON_Cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					removeDialog(23);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(23);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 19: // invalid tag data
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_INVALID_TAG_DATA)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					removeDialog(19);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(19);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 22: // authentication error
			XLFTask.DownloadSetDrawingPercentage(false);
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_AUTH_ERROR)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					removeDialog(22);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(22);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 6: // resume download confirm

			// Unlike 23, this confirm has no Cancel button and does not call
			// DownloadSetDrawingPercentage. OK sends message 4, and back is the only way to
			// decline.
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_RESUME_DOWNLOAD_CONFIRM)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					removeDialog(6);
					XLFmsg.LFSendMessage(4, null,
							null);
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(6);
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();
			break;

		case 7: // install confirm

			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE)
			.setMessage(R.string.WS_LF_STR_Install_CONFIRM)
			.setPositiveButton(R.string.WS_LF_STR_COMMON_OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// The wake lock is released on every exit from this dialog: OK, Cancel and
					// back.
					removeDialog(7);
					XLFTpAdapter.xWakeLockRelease();
					// The status is reset to 0 and message 11 sent only when xLFCheckDeltaCRC
					// returns true. Otherwise OK just closes, sending nothing.
					if (XDBAdapter.xLFCheckDeltaCRC()) {
						XDB.xdbSetLFCurrentStatus(0);
						XLFmsg.LFSendMessage(11,
								null, null);
					}
					finish();
				}
			}).setNegativeButton(R.string.WS_LF_STR_COMMON_Cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					removeDialog(7);
					XLFTpAdapter.xWakeLockRelease();
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(7);
					XLFTpAdapter.xWakeLockRelease();
					finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			}).create();

			break;

		case 20: // already latest version, closed by timer
			
		XUICloseTimerTask latestversiontime = new XUICloseTimerTask(
				20);
		// Closes after 3000 ms. xLFGetWipeData is read here to pick the text and read again in the
		// task to pick the message.
		xLFScheduleClose(latestversiontime, 3000);

		ProgressDialog latestversionprgDlg = new ProgressDialog(this);
		
		if(XLFApplication.xLFGetWipeData())
			latestversionprgDlg.setMessage(getString(R.string.WS_LF_STR_FOTA_Latest_Version_with_Reboot));
		else
			latestversionprgDlg.setMessage(getString(R.string.WS_LF_STR_FOTA_Latest_Version));
		
		latestversionprgDlg.setIndeterminate(true);
		latestversionprgDlg.setCancelable(false);
		latestversionprgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) return true;
				else return false;
			}
		});
		dialog = latestversionprgDlg;
		break;
		
		case 21: // update success, closed by timer
			
		XUICloseTimerTask updatesuccesstime = new XUICloseTimerTask(
				21);
		// Same timing and flag use as dialog 20, with the update-success texts.
		xLFScheduleClose(updatesuccesstime, 3000);

		ProgressDialog updatesuccessprgDlg = new ProgressDialog(this);
		
		if(XLFApplication.xLFGetWipeData())
			updatesuccessprgDlg.setMessage(getString(R.string.WS_LF_STR_FOTA_Update_Success_with_Reboot));
		else
			updatesuccessprgDlg.setMessage(getString(R.string.WS_LF_STR_FOTA_Update_Success));
		
		updatesuccessprgDlg.setIndeterminate(true);
		updatesuccessprgDlg.setCancelable(false);
		updatesuccessprgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) return true;
				else return false;
			}
		});
		dialog = updatesuccessprgDlg;
		break;
		
		/*********************************************************************
		usb - lowbattery check
		*********************************************************************/	
	case 24:
			
			XUICloseTimerTask batterylowtime = new XUICloseTimerTask(
					24);
			// Same 3000 ms close scheme as dialogs 20 and 21.
			xLFScheduleClose(batterylowtime, 3000);

			ProgressDialog batterylowprgDlg = new ProgressDialog(this);

			batterylowprgDlg.setMessage(getString(R.string.WS_LF_STR_LOW_BATTERY));
			batterylowprgDlg.setIndeterminate(true);
			batterylowprgDlg.setCancelable(false);
			batterylowprgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) return true;
					else return false;
				}
			});
			dialog = batterylowprgDlg;
			break;	
			
		default:
			// Falls back to Activity's default implementation, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/* Schedules the close of a timed dialog, cancelling the pending close that it replaces */
	private void xLFScheduleClose(XUICloseTimerTask task, long nDelay) {
		// Timer.cancel discards any task still waiting on the old timer, so only the most recent
		// timed dialog's close runs; a task already running is not interrupted. Example: dialog 20
		// is built, then rebuilt by onResume 1000 ms later, so it closes 4000 ms after the first
		// build rather than 3000 ms.
		if (mCloseTimer != null) mCloseTimer.cancel();
		// A daemon thread, so a pending close does not by itself keep the JVM alive.
		mCloseTimer = new Timer(true);
		mCloseTimer.schedule(task, nDelay);
	}

	/**
	 * Forwards a progress refresh to the download dialog by calling sendMessage(1). Before dialog
	 * 3 has ever been built it only logs.
	 */
	public static void wssDmUiUpdateDownloadProgress() {
		if (mDownloadProgress != null)
			mDownloadProgress.sendMessage(1);
		else
			XLFLib.LFLibDebug("DBG_WSS_LF", "mDownloadProgressDialog is null");
	}
	/**
	 * Inner rather than static, so run can call runOnUiThread, removeDialog and finish on the
	 * activity that scheduled it. SelectDialog holds the dialog id passed in and picks the branch
	 * in run.
	 */
	public class XUICloseTimerTask extends TimerTask {


		int SelectDialog = 0;

		public XUICloseTimerTask(int type) {
			SelectDialog = type;
		}

		public long scheduledExecutionTime() {
			return super.scheduledExecutionTime();
		}

		/*
		 * TimerTask methods
		 */
		public void run() {
			// run executes on the Timer's background thread. Database, Wi-Fi and message work
			// happens here, and only dialog removal and finish are posted to the UI thread.
			switch (SelectDialog) {
			case 17:

				try {
					// Resets the status to 0, removes the Wi-Fi network through XUiAdminActivity
					// and sends message 11. If any step throws, the rest are skipped and the
					// exception is only logged, but the dialog is still closed below.
					XDB.xdbSetLFCurrentStatus(0);
					XUiAdminActivity.removeWiFiNetwork();
					XLFmsg.LFSendMessage(11,
							null, null);
				} catch (Exception er) {
					XLFLib.LFLibPrintException("DBG_WSS_LF",
							er.toString());
				}

				// The dialog is removed and the activity closed on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						removeDialog(17);
						finish();
					}
				});
				break;

			case 20:
			case 21:
				
				try {
					
					XDB.xdbSetLFCurrentStatus(0);
					XUiAdminActivity.removeWiFiNetwork();
					// With the wipe-data flag set, message 14 is sent; otherwise message 17.
					if(XLFApplication.xLFGetWipeData())
						XLFmsg.LFSendMessage(14, null, null);
					else
						XLFmsg.LFSendMessage(17, null, null);	
				} catch (Exception er) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", er.toString());
				}

				// SelectDialog is 20 or 21 here, so the dialog that started this task is the one
				// removed, on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						removeDialog(SelectDialog);
						finish();
					}
				});
				break;
				
				/*********************************************************************
				usb - lowbattery check
				*********************************************************************/		
			case 24:
					
				try {
					
					// No runOnUiThread follows, so dialog 24 stays shown and the activity stays
					// open after this message.
					XLFmsg.LFSendMessage(8, null, null);	
				} catch (Exception er) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", er.toString());
				}

				break;


			// Any other id does nothing; onCreateDialog schedules this task only for ids 17, 20,
			// 21 and 24.
			default:

			}
		}
	}
}

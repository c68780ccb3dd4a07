/*
 * Retries a WiFi connection through XUiAdminActivity.connectWiFi on each tick and calls
 * connectWiFiFail when the count runs out. Timer, task and count are static, so one retry loop
 * runs at a time, and a new instance cancels the previous Timer. endTimer stops the loop early and
 * sets the count back to zero.
 */
package com.BrileFen.tp;

import com.BrileFen.core.XLFLib;
import com.BrileFen.ui.XUiAdminActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class XWiFiConnectTimer {

	private static Timer connectTimer = null;
    private static WiFiConnectTimerTask wifiConnectTask = null;

    private static int connectcount = 0; // count
    private final int nMaxCount = 60;

	public XWiFiConnectTimer(boolean status) {

		if(connectTimer != null) connectTimer.cancel();
        wifiConnectTask = new WiFiConnectTimerTask();
        connectTimer = new Timer();
        startTimer();
    }


	/**
	 * This needs the fields set by the constructor. The task can be scheduled only once, so a
	 * second call on it throws IllegalStateException.
	 */
	public static void startTimer() {
		// Ticks come every 5000 ms. With nMaxCount at 60, connectWiFi is tried up to 60 times,
		// and failure is reported on the 61st tick, about 300 seconds after start.
		connectTimer.scheduleAtFixedRate(wifiConnectTask, new Date(), 5000);
	}


	public static void endTimer() {

		try {
			connectcount = 0;
			if(connectTimer!=null && wifiConnectTask!=null){
				XLFLib.LFLibDebug("DBG_WSS_LF", "=====================>> endTimer(WiFi connect)");
				/* cancel timer */
				connectTimer.cancel();
				wifiConnectTask.cancel();
				connectTimer = null;
				wifiConnectTask = null;
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}


	public class WiFiConnectTimerTask extends TimerTask {
		private boolean isCloseTimer = false;

		public void run() {

			if(connectcount >= nMaxCount){
				//Reset count
                connectcount = 0;
                // Stopping the loop before connectWiFiFail means no further attempt runs once
                // failure has been reported.
                endTimer();

				XLFLib.LFLibDebug("DBG_WSS_LF", "===Wifi Connect Fail===");
				XUiAdminActivity.connectWiFiFail();

			} else {
                // The first tick fires at the start time, so the first attempt happens at once.
                // Counts 0 to 59 each make one attempt.
                XUiAdminActivity.connectWiFi();
                XLFLib.LFLibDebug("DBG_WSS_LF", "== WiFi Connect Timer["+connectcount+"]");
                connectcount++;
			}
		}
	}


}

/*
 * Watches a send for about 60 seconds and calls XLFTpAdapter.LFTPFail if it is not stopped in
 * time. The static timer, task and count mean a new instance replaces any running watch. endTimer
 * shuts down the connect and receive timers too, so one call clears every network timer.
 */
package com.BrileFen.tp;

import com.BrileFen.core.XLFLib;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class XNetworkSendTimer {

	private static Timer sendTimer = null;
	private static HttpSendTimerTask sendTask = null;

    private static int sendcount = 0; // count 	
    private final int nMaxCount = 60;  

	public XNetworkSendTimer() {

		if(sendTimer != null) sendTimer.cancel();
		sendTask = new HttpSendTimerTask();
		sendTimer = new Timer();
        startTimer();
    }

	
	public static void startTimer() {		
		// Ticks come every 1000 ms. With nMaxCount at 60, failure is reported on the 61st tick,
		// about 60 seconds after start.
		sendTimer.scheduleAtFixedRate(sendTask, new Date(), 1000);
	}

	
	public static void endTimer() {

		try {
			sendcount = 0;
			if(sendTimer!=null && sendTask!=null){
				XLFLib.LFLibDebug("DBG_WSS_LF", "=====================>> endTimer(send)");				
				/* cancel timer */
				sendTimer.cancel();
				sendTask.cancel();
				sendTimer = null;
				// Clearing these before calling the connect and receive endTimer ends the mutual
				// calls. Each class skips its block once its own fields are null.
				sendTask = null;

				/* also end the related timers */
				XNetworkConnectTimer.endTimer();
				XNetworkRecvTimer.endTimer();
				
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	
	public class HttpSendTimerTask extends TimerTask {
		private boolean isCloseTimer = false;		
		
		public void run() {

			if(sendcount >= nMaxCount){
				//Reset count
                sendcount = 0;
                // Cancels this timer and the connect and receive timers before LFTPFail, so the
                // failure is reported once and no other countdown goes on running.
                endTimer();

				XLFLib.LFLibDebug("DBG_WSS_LF", "===Send Fail===");
				XLFTpAdapter.LFTPFail();

			} else {
                XLFLib.LFLibDebug("DBG_WSS_LF", "=============================");
                XLFLib.LFLibDebug("DBG_WSS_LF", "== send Timer["+sendcount+"]");
                XLFLib.LFLibDebug("DBG_WSS_LF", "=============================");
				sendcount++;
			}
		}
	}


}

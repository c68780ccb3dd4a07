package com.BrileFen.tp;

import com.BrileFen.core.XLFLib;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class XNetworkConnectTimer {

	private static Timer connectTimer = null;
	private static HttpConnectTimerTask connectTask = null;

    private static int connectcount = 0; // count 	
    private final int nMaxCount = 35;  

	/**
	 * The status argument is not used. Building an instance replaces the static task and timer
	 * that endTimer cancels.
	 */
	public XNetworkConnectTimer(boolean status) {

		if(connectTimer != null) connectTimer.cancel();
		connectTask = new HttpConnectTimerTask();
		connectTimer = new Timer();
        startTimer();
    }

	
	public static void startTimer() {		
		// Ticks come every 1000 ms. With nMaxCount at 35, failure is reported on the 36th tick,
		// about 35 seconds after start.
		connectTimer.scheduleAtFixedRate(connectTask, new Date(), 1000);		
	}

	
	public static void endTimer() {

		try {
			connectcount = 0;
			if(connectTimer!=null && connectTask!=null){
				XLFLib.LFLibDebug("DBG_WSS_LF", "=====================>> endTimer(connect)");				
				/* cancel timer */
				connectTimer.cancel();
				connectTask.cancel();
				connectTimer = null;
				connectTask = null;				
				
				/* also end the related timers */
				XNetworkRecvTimer.endTimer();
				XNetworkSendTimer.endTimer();
				
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	
	public class HttpConnectTimerTask extends TimerTask {
		private boolean isCloseTimer = false;		
		
		public void run() {

			if(connectcount >= nMaxCount){
				//Reset count
                connectcount = 0;
                // The timer is cancelled before the failure is reported, so LFTPFail runs once
                // per timeout.
                endTimer();

				XLFLib.LFLibDebug("DBG_WSS_LF", "===Connect Fail===");
				XLFTpAdapter.LFTPFail();

			} else {
                XLFLib.LFLibDebug("DBG_WSS_LF", "== Connect Timer["+connectcount+"]");
                connectcount++;
			}
		}
	}


}

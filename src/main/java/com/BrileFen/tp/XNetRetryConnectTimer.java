/*
 * Counts one-second ticks and, when the count runs out, sends a retry-connect message through
 * XLFmsg. The timer, task and count are static, so only one countdown runs per process. Building a
 * new instance cancels the previous Timer and starts again. endTimer stops the countdown early and
 * resets the count to zero.
 */
package com.BrileFen.tp;

import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class XNetRetryConnectTimer {

	private static Timer connectTimer = null;
	private static RetryConnectTimerTask retryConnectTask = null;

    private static int connectcount = 0; // count 	
    private final int nMaxCount = 15;  

	public XNetRetryConnectTimer(boolean status) {

		if(connectTimer != null) connectTimer.cancel();
		retryConnectTask = new RetryConnectTimerTask();
		connectTimer = new Timer();
        startTimer();
    }

	
	/**
	 * This needs connectTimer and retryConnectTask set by the constructor. A TimerTask can be
	 * scheduled only once, so calling this again on the same task throws IllegalStateException.
	 */
	public static void startTimer() {		
		// Ticks start now and come every 1000 ms. With nMaxCount at 15, the retry message goes
		// out on the 16th tick, about 15 seconds after start.
		connectTimer.scheduleAtFixedRate(retryConnectTask, new Date(), 1000);		
	}

	
	public static void endTimer() {

		try {
			connectcount = 0;
			if(connectTimer!=null && retryConnectTask!=null){
				XLFLib.LFLibDebug("DBG_WSS_LF", "=====================>> endTimer(Retry connect)");				
				/* cancel timer */
				connectTimer.cancel();
				retryConnectTask.cancel();
				// The fields are nulled after cancelling, so a second endTimer call skips this
				// block.
				connectTimer = null;
				retryConnectTask = null;				
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	
	public class RetryConnectTimerTask extends TimerTask {
		private boolean isCloseTimer = false;		
		
		public void run() {

			if(connectcount >= nMaxCount){
				//Reset count
                connectcount = 0;
                // The timer is cancelled before the message is sent, so it goes out once per
                // countdown. Cancelling from inside run lets the current run finish.
                endTimer();

				XLFLib.LFLibDebug("DBG_WSS_LF", "===Retry Connect Start===");
                XLFmsg.LFSendMessage(4, null, null);

			} else {
                XLFLib.LFLibDebug("DBG_WSS_LF", "== Retry Connect Timer Count["+connectcount+"]");
                connectcount++;
			}
		}
	}


}

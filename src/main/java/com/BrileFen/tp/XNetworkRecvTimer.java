/*
 * Watches a receive for about 60 seconds and reports failure through XLFTpAdapter.LFTPFail unless
 * it is stopped first. Timer, task and count are static, so one watch runs at a time, and a new
 * instance cancels the old Timer. endTimer also ends the send and connect timers, so stopping one
 * of the three stops all of them.
 */
package com.BrileFen.tp;

import com.BrileFen.core.XLFLib;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class XNetworkRecvTimer {

	private static Timer recvTimer = null;
	private static HttpRecvTimerTask recvTask = null;

    private static int recvcount = 0; // count 	
    private final int nMaxCount = 60;  

	public XNetworkRecvTimer() {

		if(recvTimer != null) recvTimer.cancel();
		recvTask = new HttpRecvTimerTask();
		recvTimer = new Timer();
        startTimer();
    }

	
	public static void startTimer() {		
		// Ticks come every 1000 ms. With nMaxCount at 60, failure is reported on the 61st tick,
		// about 60 seconds after start.
		recvTimer.scheduleAtFixedRate(recvTask, new Date(), 1000);
	}

	
	public static void endTimer() {

		try {
			recvcount = 0;
			if(recvTimer!=null && recvTask!=null){
				XLFLib.LFLibDebug("DBG_WSS_LF", "=====================>> endTimer(recv)");				
				/* cancel timer */
				recvTimer.cancel();
				recvTask.cancel();
				recvTimer = null;
				// The fields are nulled before the other endTimer calls. When those call back into
				// this method, the null check then skips this block, so the calls end.
				recvTask = null;

				/* also end the related timers */
				XNetworkSendTimer.endTimer();
				XNetworkConnectTimer.endTimer();
				
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	
	public class HttpRecvTimerTask extends TimerTask {
		private boolean isCloseTimer = false;		
		
		public void run() {

			if(recvcount >= nMaxCount){
				//Reset count
                recvcount = 0;
                // This ends the send and connect timers as well before the failure is reported, so
                // no second timer reports the same failure.
                endTimer();

				XLFLib.LFLibDebug("DBG_WSS_LF", "===Receive Fail===");
				XLFTpAdapter.LFTPFail();

			} else {
                XLFLib.LFLibDebug("DBG_WSS_LF", "=============================");
                XLFLib.LFLibDebug("DBG_WSS_LF", "== recv Timer["+recvcount+"]");
                XLFLib.LFLibDebug("DBG_WSS_LF", "=============================");
				recvcount++;
			}
		}
	}


}

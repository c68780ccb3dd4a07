package com.BrileFen.core;

import android.os.Handler;
import android.os.Message;

import com.BrileFen.cust.XLFTask;

/**************************************************************************************
 Description : Sends XLF messages to the XLFTask thread
***************************************************************************************/
public class XLFmsg {

	/**
	 * Carried as msg.obj; either param may be null.
	 */
	public static class LFMsgItem {
		public int type;
		public Object param1;
		public Object param2;
	}

	public static void LFSendMessage(int type, Object param1, Object param2) {
		LFMsgItem item = new LFMsgItem();
		item.type = type;
		item.param1 = param1;
		item.param2 = param2;
		// The handler is read at send time, so a message sent before XLFTask creates its handler
		// is lost. This is why message 0 waits in XLFApplication.
		xLFSendItem(XLFTask.LF_TaskHandler, item);
	}

	/* Hands the item as msg.obj to the handler; while the handler is null the item is dropped */
	static void xLFSendItem(Handler handler, LFMsgItem item) {
		if (handler == null) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", "handler is null, drop : " + item.type);
			return;
		}
		Message msg = handler.obtainMessage();
		msg.obj = item;
		handler.sendMessage(msg);
	}
}

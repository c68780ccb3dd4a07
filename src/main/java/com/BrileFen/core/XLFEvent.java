/*
 * Wraps an object and an event type in a message item and posts it to the UI task handler, leaving
 * param2 null.
 */
package com.BrileFen.core;

import com.BrileFen.cust.XLFUITask;

/**************************************************************************************
 Description : Sends XLF UI events to the XLFUITask thread
***************************************************************************************/
public class XLFEvent {

	public static void LFSetEvent(Object param, int type) {
		XLFmsg.LFMsgItem item = new XLFmsg.LFMsgItem();
		item.type = type;
		item.param1 = param;
		XLFmsg.xLFSendItem(XLFUITask.UI_TaskHandler, item);
	}
}

/*
 * Carries a platform event on the standard EventObject: a source, an integer type taken from the
 * PF_EVENT constants, and an optional data payload, read back through getData and getType.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;

public class YGPlatformEvent extends EventObject {

	public final static int PF_EVENT_OPEN_FEEDS 			= 1;
	public final static int PF_EVENT_CLOSE_FEEDS 			= 2;
	public final static int PF_EVENT_OPEN_LEADERBOARD		= 3;
	public final static int PF_EVENT_CLOSE_LEADERBOARD		= 4;
	public final static int PF_EVENT_OPEN_USER_FLOW		    = 5;
	public final static int PF_EVENT_CLOSE_USER_FLOW		= 6;
	
	private int	 	mType;
	private Object  mData;
	
	public YGPlatformEvent(Object source, int type, Object data) {
		super(source);
		
		// The super constructor has already set source, so this line stores the same value again.
		this.source = source;
		mData = data;
		mType = type;
	}
	
	public Object getData() {
		return mData;
	}
	
	public int getType() {
		return mType;
	}
}

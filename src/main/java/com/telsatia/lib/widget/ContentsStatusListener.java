package com.telsatia.lib.widget;

import java.util.EventListener;

/**
 * Receives the status changes of the contents (web or AIR) as ContentsStatusEvents.
 */
public interface ContentsStatusListener extends EventListener {

	/**
	 * Called once per status change. The event may carry the stream the reply is written to.
	 */
	public void onContentStatusChanged(ContentsStatusEvent event);
}

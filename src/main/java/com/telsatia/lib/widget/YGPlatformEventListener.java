package com.telsatia.lib.widget;

import java.util.EventListener;

/**
 * Receives the platform events (feeds, leaderboard, user flow opened/closed) raised through
 * YGPlatformEventManager.
 */
public interface YGPlatformEventListener extends EventListener {

	/**
	 * Called on the thread that raised the event, outside the manager's lock.
	 */
	public void onReceivedEvent(YGPlatformEvent event);
}

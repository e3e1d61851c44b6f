package com.telsatia.lib.manager;

import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;

import java.util.ArrayList;

/**
 * Dispatches the platform events (see YGPlatformEvent.PF_EVENT_*) to the registered listeners.
 */
public class YGPlatformEventManager {

	/**
	 * Holds no nulls and no duplicates: registerListener rejects both.
	 */
	private ArrayList<YGPlatformEventListener> mListeners = new ArrayList<YGPlatformEventListener>();
	private Object mLock = new Object();

	public YGPlatformEventManager() {
	}

	/**
	 * Registering a listener that is already present does nothing, so it is still called once per
	 * event.
	 */
	public void registerListener(YGPlatformEventListener listener) {
		if (listener == null) {
			return;
		}

		synchronized (mLock) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void unregisterListener(YGPlatformEventListener listener) {
		synchronized (mLock) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Listeners run on the caller's thread and outside the lock, so a listener may register or
	 * unregister without deadlock. One that is unregistered during dispatch still gets the current
	 * event, because the copy was taken first. An exception from a listener stops the remaining
	 * ones and reaches the caller.
	 */
	public void raisePlatformEvent(Object source, int type, Object data) {
		// Work on a copy, so a listener may (un)register itself while handling the event.
		ArrayList<YGPlatformEventListener> listeners;
		synchronized (mLock) {
			listeners = new ArrayList<YGPlatformEventListener>(mListeners);
		}

		YGPlatformEvent event = new YGPlatformEvent(source, type, data);
		for (YGPlatformEventListener listener : listeners) {
			listener.onReceivedEvent(event);
		}
	}
}

package com.fendabex.peltevex.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners that the server config changed. A listener is held once,
 * however often it registers.
 */
public class EventHandler {

	private static EventHandler instance;

	private final List<IServerConfigChangedListener> listeners = new ArrayList<IServerConfigChangedListener>();

	public static synchronized EventHandler get() {
		if (instance == null)
			instance = new EventHandler();

		return instance;
	}

	public synchronized void registerServerChangedListener(IServerConfigChangedListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unregisterServerChangedListener(IServerConfigChangedListener listener) {
		listeners.remove(listener);
	}

	public void fireServerConfigChanged() {
		List<IServerConfigChangedListener> current;
		synchronized (this) {
			current = new ArrayList<IServerConfigChangedListener>(listeners);
		}

		// A listener unregistered by an earlier one (a section replaced and destroyed) is not called.
		for (IServerConfigChangedListener listener : current)
			if (isRegistered(listener))
				listener.onServerConfigChanged();
	}

	private synchronized boolean isRegistered(IServerConfigChangedListener listener) {
		return listeners.contains(listener);
	}
}

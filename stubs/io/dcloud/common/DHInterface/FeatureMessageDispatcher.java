/*
 * Stand-in for the host runtime's FeatureMessageDispatcher: the registry of listeners waiting for
 * a feature message with a given flag.
 */
package io.dcloud.common.DHInterface;

import java.util.ArrayList;

public class FeatureMessageDispatcher {
	private static final ArrayList<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

	public static abstract class StrongMessageListener {
		protected final String flag;

		public StrongMessageListener(String flag) {
			this.flag = flag;
		}

		public abstract void onReceiver(Object obj);
	}

	public static synchronized void registerListener(StrongMessageListener listener) {
		sListeners.add(listener);
	}

	public static synchronized void unregisterListener(StrongMessageListener listener) {
		sListeners.remove(listener);
	}
}

/*
 * Stand-in for the host runtime's MessageHandler: runs a message on the main thread.
 */
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public interface IMessages {
		void execute(Object msg);
	}

	/** Posts msg.execute(arg) to the main looper. */
	public static void sendMessage(final IMessages msg, final Object arg) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				msg.execute(arg);
			}
		});
	}
}

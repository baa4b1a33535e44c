/*
 * Stand-in for the host runtime's InvokeExecutorHelper: reflective entries into optional host
 * plug-ins. Those plug-ins are absent here, so every call does nothing and answers null.
 */
package io.dcloud.common.adapter.util;

public class InvokeExecutorHelper {
	public static final InvokeExecutor QHPushHelper = new InvokeExecutor();
	public static final InvokeExecutor QihooInnerStatisticUtil = new InvokeExecutor();

	public static class InvokeExecutor {

		public Object invoke(String method, Object... args) {
			return null;
		}

		public Object invoke(String method, Class[] types, Object... args) {
			return null;
		}
	}
}

/*
 * Stand-in for the host runtime's ThreadPool: runs tasks on background threads.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static final ThreadPool sInstance = new ThreadPool();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static ThreadPool self() {
		return sInstance;
	}

	public void addThreadTask(Runnable task) {
		executor.execute(task);
	}
}

package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.DownloadLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download queue of this process. Tasks wait in priority order (lower first), one per URL, and
 * run on a small pool. While the launch page is loading nothing new is started.
 */
public class DownloadTaskManager {
	private static final String TAG = "DownloadTaskManager";
	/** Downloads running at the same time. */
	private static final int MAX_RUNNING = 3;
	/** How long to wait before looking again while the launch page is loading. */
	private static final long LAUNCH_PAGE_RETRY_MS = 500;

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static DownloadTaskManager instance;

	/**
	 * What a client asks for. Only url and priority are read by updateTask(TaskInfo).
	 */
	public static class TaskInfo {
		public String url;
		/** The local file. */
		public String name;
		/** Lower runs first. */
		public int priority;
		/** The tag handed back to the listener. */
		public String type;
		public DownloadListener callback;
		/** Name used for the timing points (an appid). */
		public String pointName;
		/** Report timing points. */
		public boolean reportPoint;
		/** Download again even if the file exists. */
		public boolean force;

		public TaskInfo() {
		}
	}

	private final List<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
	private final List<DownloadTask> runningTasks = new ArrayList<DownloadTask>();
	private final Set<String> completedUrls = new HashSet<String>();
	/**
	 * The pool has as many threads as runningTasks may hold.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING);
	private Handler handler;
	private boolean retryPosted = false;
	private Context context;

	private DownloadTaskManager() {
	}

	public static synchronized DownloadTaskManager getInstance() {
		if (instance == null) {
			instance = new DownloadTaskManager();
		}
		return instance;
	}

	/**
	 * Queues a download. A URL already queued or running is not added twice: its task takes the
	 * new priority and, when given, the new listener.
	 */
	public void addTask(Context ctx, TaskInfo info) {
		synchronized (this) {
			// The application context is kept because this singleton outlives any activity;
			// updateTasks and checkIdle use it later.
			context = ctx.getApplicationContext();
			// A new request clears the URL's completed mark until its task ends again.
			completedUrls.remove(info.url);
			DownloadTask task = findTask(info.url);
			// For a URL already present, the task keeps its file name, type and force flag; only
			// the priority and a non-null listener change.
			if (task != null) {
				task.setPriority(info.priority);
				if (info.callback != null) {
					task.setListener(info.callback);
				}
			} else {
				pendingTasks.add(new DownloadTask(ctx, info.url, info.name, info.priority, info.type, info.force,
						info.callback, info.pointName, info.reportPoint));
			}
		}
		startPendingTasks();
	}

	public void scheduleTasks(Context ctx, List<TaskInfo> tasks) {
		for (TaskInfo info : tasks) {
			addTask(ctx, info);
		}
	}

	/**
	 * Gives the queued task of info.url the priority info.priority. Nothing happens for a URL that
	 * is not queued.
	 */
	public synchronized void updateTask(TaskInfo info) {
		DownloadTask task = findTask(info.url);
		if (task != null) {
			task.setPriority(info.priority);
		}
	}

	/**
	 * Re-prioritises the tasks already queued and queues the others, so that the files of a page
	 * given a new priority are fetched even if they were never queued.
	 */
	public void updateTasks(List<TaskInfo> tasks) {
		for (TaskInfo info : tasks) {
			boolean queued;
			Context ctx;
			synchronized (this) {
				// The lock is released before addTask; if another thread queues the URL meanwhile,
				// addTask merges it, so no duplicate arises.
				queued = findTask(info.url) != null;
				ctx = context;
			}
			// A null context means addTask has never run; then nothing is queued and updateTask
			// only re-prioritises.
			if (queued || ctx == null) {
				updateTask(info);
			} else {
				addTask(ctx, info);
			}
		}
	}

	/**
	 * Drops the tasks of these URLs that have not started yet.
	 */
	public void removeTasks(List<TaskInfo> tasks) {
		synchronized (this) {
			for (TaskInfo info : tasks) {
				// Walks backwards so a removal does not skip the next entry. Every pending entry
				// of the URL goes; running tasks are left alone.
				for (int i = pendingTasks.size() - 1; i >= 0; i--) {
					if (TextUtils.equals(pendingTasks.get(i).getUrl(), info.url)) {
						pendingTasks.remove(i);
					}
				}
			}
		}
		checkIdle();
	}

	/**
	 * Called by a task when it has ended (or gone back to the queue): it leaves the running set and
	 * the next tasks start.
	 */
	public void updateTask(DownloadTask task) {
		synchronized (this) {
			runningTasks.remove(task);
			// The URL counts as completed whatever the outcome, so isCompleted means ended, not
			// succeeded.
			completedUrls.add(task.getUrl());
		}
		startPendingTasks();
		checkIdle();
	}

	/**
	 * Puts a task back in the queue; used while the launch page is loading.
	 */
	public void enqueueTask(DownloadTask task) {
		synchronized (this) {
			completedUrls.remove(task.getUrl());
			// A task already queued or running is not added again; only its completed mark is
			// cleared.
			if (!pendingTasks.contains(task) && !runningTasks.contains(task)) {
				pendingTasks.add(task);
			}
		}
		startPendingTasks();
	}

	/**
	 * Starts the first tasks of the queue while fewer than MAX_RUNNING run. While the launch page
	 * is loading it starts nothing and looks again a little later.
	 */
	public synchronized void startPendingTasks() {
		if (pendingTasks.isEmpty()) {
			return;
		}
		// While loading, at most one retry is pending, and it comes back every 500 ms until
		// loading ends.
		if (BaseInfo.isLoadingLaunchePage()) {
			postRetry();
			return;
		}
		while (runningTasks.size() < MAX_RUNNING && !pendingTasks.isEmpty()) {
			DownloadTask next = pendingTasks.get(0);
			// The lowest priority value wins, and the strict < keeps the earliest queued among
			// equals. Example: priorities 5, 2, 2 start the task at index 1.
			for (DownloadTask task : pendingTasks) {
				if (task.getPriority() < next.getPriority()) {
					next = task;
				}
			}
			pendingTasks.remove(next);
			runningTasks.add(next);
			executor.execute(next);
		}
	}

	public synchronized boolean isCompleted(String url) {
		return completedUrls.contains(url);
	}

	/** The queued or running task of this URL, or null. */
	public synchronized DownloadTask getTask(String url) {
		return findTask(url);
	}

	/**
	 * Stops DownloadService when nothing is queued or running. Clients still bound keep it alive
	 * until they unbind.
	 */
	public void stopServiceIfIdle(Context ctx) {
		if (isIdle()) {
			DownloadLogger.log(TAG + " idle, stopping the download service");
			ctx.stopService(new Intent(ctx, DownloadService.class));
		}
	}

	private synchronized boolean isIdle() {
		return pendingTasks.isEmpty() && runningTasks.isEmpty();
	}

	/**
	 * When the queue has drained, asks DownloadService to check (mode=handle_service). The service
	 * calls stopServiceIfIdle later on its own thread, so a task queued meanwhile keeps it running.
	 */
	private void checkIdle() {
		Context ctx;
		synchronized (this) {
			ctx = context;
		}
		// The service checks isIdle again in stopServiceIfIdle, so a task added after this check
		// only costs an extra service call.
		if (ctx != null && isIdle()) {
			Intent intent = new Intent(ctx, DownloadService.class);
			intent.putExtra("mode", "handle_service");
			try {
				ctx.startService(intent);
			} catch (RuntimeException e) {
				// Android 8+ refuses to start a service while the app is in the background.
				DownloadLogger.log(TAG + " cannot ask the service to stop: " + e.getMessage());
			}
		}
	}

	private synchronized void postRetry() {
		// Keeps a single delayed retry however often startPendingTasks is called.
		if (retryPosted) {
			return;
		}
		retryPosted = true;
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (DownloadTaskManager.this) {
					// Cleared before retrying so that, if the launch page is still loading, this
					// retry can post the next one.
					retryPosted = false;
				}
				startPendingTasks();
			}
		}, LAUNCH_PAGE_RETRY_MS);
	}

	/**
	 * Callers must hold this object's lock. Running tasks are searched first.
	 */
	private DownloadTask findTask(String url) {
		for (DownloadTask task : runningTasks) {
			if (TextUtils.equals(task.getUrl(), url)) {
				return task;
			}
		}
		for (DownloadTask task : pendingTasks) {
			if (TextUtils.equals(task.getUrl(), url)) {
				return task;
			}
		}
		return null;
	}
}

package io.dcloud.multiprocess.model;

/**
 * A slot activity class that runs an app, and the process it runs in.
 */
public class RunningClassInfo {
	@SuppressWarnings("rawtypes")
	private final Class runningClass;
	private final String processName;

	@SuppressWarnings("rawtypes")
	public RunningClassInfo(Class runningClass, String processName) {
		this.runningClass = runningClass;
		this.processName = processName;
	}
}

/*
 * Stand-in for the host runtime's image loader FailReason: why a load failed.
 */
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason {
	private final Throwable cause;

	public FailReason(Throwable cause) {
		this.cause = cause;
	}
}

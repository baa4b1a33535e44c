/*
 * Stand-in for the host runtime's BuildProperties: the short list of build properties the host
 * reports. This stand-in reports none.
 */
package io.dcloud.common.util;

import android.content.Context;

public class BuildProperties {
	private static final BuildProperties sInstance = new BuildProperties();

	public static BuildProperties getInstance() {
		return sInstance;
	}

	/** Empty: nothing to report. */
	public String getBuildPropertiesLimit(Context context) {
		return "";
	}
}

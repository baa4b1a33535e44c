/*
 * Stand-in for the host runtime's JSONUtil: lenient JSON reads.
 */
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSONUtil {

	/** The object under key, or null. */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	/** The value under key as a string, or null. */
	public static String getString(JSONObject json, String key) {
		return json == null ? null : json.optString(key, null);
	}
}

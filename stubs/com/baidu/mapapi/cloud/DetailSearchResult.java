/*
 * Stand-in for the Baidu map SDK's DetailSearchResult: the status and the place of a detail
 * search reply (null when none was found).
 */
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailSearchResult {
	public int status;
	public CloudPlace place;

	public void parseFromJSON(JSONObject json) throws JSONException {
		status = json.getInt("status");
		JSONObject found = json.optJSONObject("place");
		place = found == null ? null : new CloudPlace(found);
	}
}

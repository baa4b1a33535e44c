/*
 * Stand-in for the Baidu map SDK's CloudSearchResult: the status, the total and the places of a
 * cloud search reply.
 */
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CloudSearchResult {
	public int status;
	public int total;
	public List<CloudPlace> places = new ArrayList<CloudPlace>();

	public void parseFromJSON(JSONObject json) throws JSONException {
		status = json.getInt("status");
		total = json.optInt("total");
		places = CloudPlace.list(json.optJSONArray("places"));
	}
}

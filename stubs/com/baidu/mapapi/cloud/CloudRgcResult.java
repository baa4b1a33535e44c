/*
 * Stand-in for the Baidu map SDK's CloudRgcResult: the status of a reverse geocoding reply and
 * the places around the point, nearest first.
 */
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CloudRgcResult {
	public int status;
	public List<CloudPlace> places = new ArrayList<CloudPlace>();

	public void parseFromJSON(JSONObject json) throws JSONException {
		status = json.getInt("status");
		places = CloudPlace.list(json.optJSONArray("places"));
	}
}

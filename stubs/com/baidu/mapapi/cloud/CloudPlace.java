/*
 * Stand-in for the Baidu map SDK's cloud place: one place of a cloud search, detail search or
 * reverse geocoding reply (uid, name, tags, location).
 */
package com.baidu.mapapi.cloud;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CloudPlace {
	public int uid;
	public String name;
	public String tags;
	public LatLng location;

	CloudPlace(JSONObject json) throws JSONException {
		uid = json.getInt("uid");
		name = json.getString("name");
		tags = json.optString("tags");
		JSONObject point = json.getJSONObject("location");
		location = new LatLng(point.getDouble("lat"), point.getDouble("lng"));
	}

	static List<CloudPlace> list(JSONArray array) throws JSONException {
		List<CloudPlace> places = new ArrayList<CloudPlace>();
		for (int i = 0; array != null && i < array.length(); i++) {
			places.add(new CloudPlace(array.getJSONObject(i)));
		}
		return places;
	}
}

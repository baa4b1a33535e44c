/*
 * A Serializable record of a streamed app's metadata, filled from a stored JSON string by fromJson
 * and written out by toJson. The two methods use different key sets. toJson also writes "appid",
 * "id", "url" and "InstallState", none of which fromJson reads, so url and installState keep their
 * defaults after a round trip.
 */
package io.dcloud.appstream;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppInfo implements Serializable{
	public String appId;
	public String name;
	public String summary;
	public String version;
	public String url;
	public String localVersion;
	
	public int installState;
	public long installData;
	public long size;
	public long runtimes;
	public boolean storeUp;
	public String lastRunDate;
	public String sortIndex;
	public int iconv = 0;
	/**
	 * Keys missing from the JSON give empty strings, 0 or false, and appId comes from the argument
	 * rather than the JSON. JSON that does not parse returns null.
	 */
	public static StreamAppInfo fromJson(String appId, String jsonStr){
		StreamAppInfo info = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			info = new StreamAppInfo();
			info.appId = appId;
			info.name = jsonObj.optString("name");
			info.summary = jsonObj.optString("summary");
			info.version = jsonObj.optString("version");
			info.storeUp = jsonObj.optBoolean("StoreUp");
			info.installData = jsonObj.optLong("installdata");
			info.runtimes = jsonObj.optLong("runtimes");
			info.lastRunDate = jsonObj.optString("LastRunDate");
			info.sortIndex = jsonObj.optString("sortindex");
			info.localVersion = jsonObj.optString("localVersion");
			info.size = jsonObj.optLong("size");
			info.iconv = jsonObj.optInt("iconv",0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * A null localVersion is written as "0". For other null fields, org.json put with a null value
	 * removes the key instead of storing it. Any exception makes the result null.
	 */
	public JSONObject toJson(){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("appid", appId);
			jsonObj.put("id", appId);
			jsonObj.put("name", name);
			jsonObj.put("summary", summary);
			jsonObj.put("version", version);
			jsonObj.put("url", url);
			jsonObj.put("InstallState", installState);
			jsonObj.put("installdata", installData);
			jsonObj.put("runtimes", runtimes);
			jsonObj.put("StoreUp", storeUp);
			jsonObj.put("LastRunDate", lastRunDate);
			jsonObj.put("sortindex", sortIndex);
			jsonObj.put("size", size);
			jsonObj.put("iconv", iconv);
			if(localVersion != null){
				jsonObj.put("localVersion", localVersion);
			}else{
				jsonObj.put("localVersion", "0");
			}
		}catch (Exception e) {
			jsonObj = null;
		}
		return jsonObj;
	}
}

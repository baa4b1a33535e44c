/*
 * Stand-in for the Baidu map SDK's CloudListener: the caller's side of a cloud search, detail
 * search or reverse geocoding, each with its result and error code (0 when found).
 */
package com.baidu.mapapi.cloud;

public interface CloudListener {
	void onGetSearchResult(CloudSearchResult result, int error);

	void onGetDetailSearchResult(DetailSearchResult result, int error);

	void onGetCloudRgcResult(CloudRgcResult result, int error);
}

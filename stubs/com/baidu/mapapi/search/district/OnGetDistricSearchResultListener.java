/*
 * Stand-in for the Baidu map SDK's district search listener: the caller's side of a district
 * search.
 */
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener {
	void onGetDistrictResult(DistrictResult result);
}

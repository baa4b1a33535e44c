/*
 * Stand-in for the Baidu map SDK's DistrictSearchOption: the city to search and, optionally, the
 * district within it.
 */
package com.baidu.mapapi.search.district;

public class DistrictSearchOption {
	public String mCityName;
	public String mDistrictName;

	public DistrictSearchOption cityName(String cityName) {
		mCityName = cityName;
		return this;
	}

	public DistrictSearchOption districtName(String districtName) {
		mDistrictName = districtName;
		return this;
	}
}

package com.baidu.platform.core.a;

import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.platform.base.SearchRequest;

// the district request: the city and, when given, the district within it
class DistrictSearchRequest extends SearchRequest
{
  DistrictSearchRequest(DistrictSearchOption option)
  {
    super("http://lbs.example/district/search");
    a("city", option.mCityName);
    // City first, then district, each taken from the option fields as they stand.
    a("district", option.mDistrictName);
  }
}

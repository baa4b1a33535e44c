package com.baidu.platform.core.a;

import com.baidu.mapapi.search.district.DistrictSearchOption;

// the same district request made from a city name alone, for the retry
class CitySearchRequest extends DistrictSearchRequest
{
  CitySearchRequest(String cityName)
  {
    // Only the city name is given to the option.
    super(new DistrictSearchOption().cityName(cityName));
  }
}

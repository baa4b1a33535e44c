package com.baidu.platform.core.a;

import com.baidu.mapapi.search.district.DistrictSearchOption;

// the same district request made from a city name alone, for the retry
class c extends a
{
  c(String cityName)
  {
    super(new DistrictSearchOption().cityName(cityName));
  }
}

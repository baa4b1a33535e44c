package com.baidu.platform.core.a;

import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.baidu.platform.base.SearchType;

public class d extends com.baidu.platform.base.a
  implements f
{
  OnGetDistricSearchResultListener listener;
  /**
   * While retryAllowed is true one retry by city name is still allowed; firstResult holds the first
   * result during it.
   */
  boolean retryAllowed = true;
  DistrictResult firstResult = null;

  static boolean retryByCityName(d searcher, String cityName)
  {
    return searcher.retryByCityName(cityName);
  }

  // repeats the search by city name
  private boolean retryByCityName(String cityName)
  {
    ((DistrictSearchParser)this.a).newResult();
    return a(new CitySearchRequest(cityName));
  }

  @Override
  public void a()
  {
    // With the listener cleared, DistrictSearchListener drops later results.
    this.listener = null;
  }

  @Override
  public void a(OnGetDistricSearchResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  public boolean a(DistrictSearchOption option)
  {
    this.a = new DistrictSearchParser();
    this.a.a(SearchType.DISTRICT_SEARCH);
    this.a.a(new DistrictSearchListener(this));
    return a(new DistrictSearchRequest(option));
  }
}

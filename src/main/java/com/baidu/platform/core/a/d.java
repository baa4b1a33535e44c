package com.baidu.platform.core.a;

import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.baidu.platform.base.SearchType;

public class d extends com.baidu.platform.base.a
  implements f
{
  OnGetDistricSearchResultListener d;
  /**
   * While b is true one retry by city name is still allowed; c holds the first result during it.
   */
  boolean b = true;
  DistrictResult c = null;

  static boolean access$3900(d searcher, String cityName)
  {
    return searcher.a(cityName);
  }

  // repeats the search by city name
  private boolean a(String cityName)
  {
    ((b)this.a).b();
    return a(new c(cityName));
  }

  @Override
  public void a()
  {
    // With the listener cleared, e drops later results.
    this.d = null;
  }

  @Override
  public void a(OnGetDistricSearchResultListener listener)
  {
    this.d = listener;
  }

  @Override
  public boolean a(DistrictSearchOption option)
  {
    this.a = new b();
    this.a.a(SearchType.DISTRICT_SEARCH);
    this.a.a(new e(this));
    return a(new a(option));
  }
}

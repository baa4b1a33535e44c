package com.baidu.platform.core.a;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictResult;

class e
  implements com.baidu.platform.base.e<DistrictResult>
{
  final d a;

  e(d searcher)
  {
    this.a = searcher;
  }

  @Override
  public void a(DistrictResult result)
  {
    // The first miss starts one retry by city name and returns without notifying; b goes false so
    // a second miss is passed on.
    if (((result == null) || (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)) && (this.a.b))
    {
      this.a.b = false;
      String cityName = (result == null) ? null : result.getCityName();
      if ((cityName != null) && (!cityName.equals("")))
      {
        d.access$3900(this.a, cityName);
        this.a.c = result;
        return;
      }
    }
    if ((!this.a.b) && (this.a.c != null) && (result.error == SearchResult.ERRORNO.NO_ERROR))
    {
      // A successful retry takes city code and center point from the first result.
      result.setCityCode(this.a.c.getCityCode());
      result.setCenterPt(this.a.c.getCenterPt());
    }
    // Reset so the next search may retry again.
    this.a.b = true;
    this.a.c = null;
    if (this.a.d != null)
      this.a.d.onGetDistrictResult(result);
  }
}

/*
 * Receives district search results for searcher d. On a first miss it retries once by city name.
 * After the retry it copies the city code and centre from the first result, then passes the result
 * to the searcher's listener.
 */
package com.baidu.platform.core.a;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictResult;

class DistrictSearchListener
  implements com.baidu.platform.base.e<DistrictResult>
{
  final d searcher;

  DistrictSearchListener(d searcher)
  {
    this.searcher = searcher;
  }

  @Override
  public void a(DistrictResult result)
  {
    // The first miss starts one retry by city name and returns without notifying; retryAllowed goes
    // false so a second miss is passed on.
    if (((result == null) || (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)) && (this.searcher.retryAllowed))
    {
      this.searcher.retryAllowed = false;
      String cityName = (result == null) ? null : result.getCityName();
      if ((cityName != null) && (!cityName.equals("")))
      {
        d.retryByCityName(this.searcher, cityName);
        this.searcher.firstResult = result;
        return;
      }
    }
    // This applies only after a retry, when a first result was saved and the retried search
    // succeeded.
    if ((!this.searcher.retryAllowed) && (this.searcher.firstResult != null) && (result.error == SearchResult.ERRORNO.NO_ERROR))
    {
      result.setCityCode(this.searcher.firstResult.getCityCode());
      result.setCenterPt(this.searcher.firstResult.getCenterPt());
    }
    // Resetting both fields lets the next search retry again.
    this.searcher.retryAllowed = true;
    this.searcher.firstResult = null;
    if (this.searcher.listener != null)
      this.searcher.listener.onGetDistrictResult(result);
  }
}

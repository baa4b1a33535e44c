package com.baidu.platform.core.a;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.platform.base.SearchParser;

import org.json.JSONException;
import org.json.JSONObject;

// parses the district reply into a DistrictResult
class DistrictSearchParser extends SearchParser
{
  // the result the next reply is parsed into
  private DistrictResult result = new DistrictResult();

  // A fresh result for the retry, so the first one, which d keeps in firstResult, stays as it was.
  void newResult()
  {
    this.result = new DistrictResult();
  }

  @Override
  public SearchResult a(String reply)
  {
    // Fills the shared result object, so a second parse writes into the first unless newResult ran
    // in between.
    DistrictResult result = this.result;
    if (reply == null)
    {
      // A null reply is reported as a network error, with all other fields left as they were.
      result.error = SearchResult.ERRORNO.NETWORK_ERROR;
      return result;
    }
    try
    {
      JSONObject json = new JSONObject(reply);
      // Any status other than 0, including a missing one read as -1, counts as not found.
      result.error = json.optInt("status", -1) == 0 ? SearchResult.ERRORNO.NO_ERROR : SearchResult.ERRORNO.RESULT_NOT_FOUND;
      // A reply that found nothing still names the city it was asked in.
      result.setCityName(json.optString("city", null));
      // A missing city_code reads as 0.
      result.setCityCode(json.optInt("city_code"));
      JSONObject center = json.optJSONObject("center");
      if (center != null)
        result.setCenterPt(new LatLng(center.getDouble("lat"), center.getDouble("lng")));
    }
    catch (JSONException jsonException)
    {
      result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
    }
    return result;
  }
}

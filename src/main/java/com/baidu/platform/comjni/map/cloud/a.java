package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class a
  implements ICloudCenter
{
  private boolean d = true;
  // request kind: 10001 cloud search, 10002 detail search, 10003 reverse geocoding
  private int a;
  private boolean c = true;
  private AsyncHttpClient e = new AsyncHttpClient();
  String g;
  private CloudListener b;
  Handler f;

  public a()
  {
    // Bound to the main looper so results can be delivered on the UI thread.
    this.f = new Handler(Looper.getMainLooper());
  }

  @Override
  public void a(CloudListener cloudListener)
  {
    // Must be set before any request, since every result and error path calls it without a null
    // check.
    this.b = cloudListener;
  }

  // reports an empty result with the given error code to the listener
  private void a(int errorCode)
  {
    switch (this.a)
    {
    case 10001:
      CloudSearchResult searchResult = new CloudSearchResult();
      this.b.onGetSearchResult(searchResult, errorCode);
      return;
    case 10002:
      DetailSearchResult detailResult = new DetailSearchResult();
      this.b.onGetDetailSearchResult(detailResult, errorCode);
      return;
    case 10003:
      CloudRgcResult rgcResult = new CloudRgcResult();
      this.b.onGetCloudRgcResult(rgcResult, errorCode);
      return;
    default:
      return;
    }
  }

  /**
   * Lets b report errors through the private a(int).
   */
  static void access$3900(a owner, int errorCode)
  {
    owner.a(errorCode);
  }

  final boolean a()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  private boolean d(String url)
  {
    if (url == null)
      return false;
    this.e.get(url, new b(this));
    return true;
  }

  // appends token, phone info and signature to the request url
  private String e(String url)
  {
    String result = null;
    if ((url != null) && (!url.equals("")))
    {
      String authToken = HttpClient.getAuthToken();
      if (authToken == null)
      {
        // The listener gets -4 at once and null is returned, so the request method returns false.
        a(-4);
      }
      else
      {
        // The token is added only when c is true, which only c(String) sets.
        result = (this.c ? url + "&token=" + AppMD5.encodeUrlParamsValue(authToken) : url) + HttpClient.getPhoneInfo();
        // The signature covers the encoded query of everything built so far, so it must come last.
        if (this.d)
          result = result + "&sign=" + AppMD5.getSignMD5String(Uri.parse(result).buildUpon().build().getEncodedQuery());
      }
    }
    return result;
  }

  final void f(String response)
  {
    JSONObject json;
    try
    {
      // A body that is not JSON is reported like any other failure, with 1.
      json = new JSONObject(response);
    }
    catch (JSONException jsonException)
    {
      jsonException.printStackTrace();
      a(1);
      return;
    }
    switch (this.a)
    {
    case 10001:
      CloudSearchResult searchResult = new CloudSearchResult();
      try
      {
        searchResult.parseFromJSON(json);
      }
      catch (JSONException jsonException)
      {
        jsonException.printStackTrace();
      }
      // Reported even when parsing threw, with whatever status was filled in.
      this.b.onGetSearchResult(searchResult, searchResult.status);
      return;
    case 10002:
      DetailSearchResult detailResult = new DetailSearchResult();
      try
      {
        detailResult.parseFromJSON(json);
      }
      catch (JSONException jsonException)
      {
        jsonException.printStackTrace();
      }
      this.b.onGetDetailSearchResult(detailResult, detailResult.status);
      return;
    case 10003:
      CloudRgcResult rgcResult = new CloudRgcResult();
      try
      {
        rgcResult.parseFromJSON(json);
      }
      catch (JSONException jsonException)
      {
        jsonException.printStackTrace();
      }
      this.b.onGetCloudRgcResult(rgcResult, rgcResult.status);
      return;
    default:
      return;
    }
  }

  @Override
  public boolean a(String url)
  {
    // Kind and c are set before e(), which reads both; a new request before a pending response
    // arrives changes which callback that response reaches.
    this.a = 10001;
    this.c = false;
    String str = e(url);
    return d(str);
  }

  @Override
  public boolean b(String url)
  {
    this.a = 10002;
    this.c = false;
    String str = e(url);
    return d(str);
  }

  @Override
  public boolean c(String url)
  {
    this.a = 10003;
    this.c = true;
    String str = e(url);
    return d(str);
  }
}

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
  private boolean sign = true;
  // request kind: 10001 cloud search, 10002 detail search, 10003 reverse geocoding
  private int requestKind;
  private boolean addToken = true;
  private AsyncHttpClient httpClient = new AsyncHttpClient();
  String lastResponse;
  private CloudListener listener;
  Handler mainHandler;

  public a()
  {
    // Bound to the main looper so results can be delivered on the UI thread.
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void a(CloudListener cloudListener)
  {
    // Must be set before any request, since every result and error path calls it without a null
    // check.
    this.listener = cloudListener;
  }

  // reports an empty result with the given error code to the listener
  private void reportError(int errorCode)
  {
    switch (this.requestKind)
    {
    case 10001:
      this.listener.onGetSearchResult(new CloudSearchResult(), errorCode);
      return;
    case 10002:
      this.listener.onGetDetailSearchResult(new DetailSearchResult(), errorCode);
      return;
    case 10003:
      this.listener.onGetCloudRgcResult(new CloudRgcResult(), errorCode);
      return;
    default:
      return;
    }
  }

  /**
   * Lets CloudSearchCallback report errors through the private reportError(int).
   */
  static void reportError(a owner, int errorCode)
  {
    owner.reportError(errorCode);
  }

  final boolean isOnMainThread()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  private boolean send(String url)
  {
    if (url == null)
      return false;
    this.httpClient.get(url, new CloudSearchCallback(this));
    return true;
  }

  // appends token, phone info and signature to the request url
  private String signedUrl(String url)
  {
    String result = null;
    if ((url != null) && (!url.equals("")))
    {
      String authToken = HttpClient.getAuthToken();
      if (authToken == null)
      {
        // The listener gets -4 at once and null is returned, so the request method returns false.
        reportError(-4);
      }
      else
      {
        // The token is added only when addToken is true, which only c(String) sets.
        result = (this.addToken ? url + "&token=" + AppMD5.encodeUrlParamsValue(authToken) : url) + HttpClient.getPhoneInfo();
        // The signature covers the encoded query of everything built so far, so it must come last.
        if (this.sign)
          result = result + "&sign=" + AppMD5.getSignMD5String(Uri.parse(result).buildUpon().build().getEncodedQuery());
      }
    }
    return result;
  }

  final void parse(String response)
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
      reportError(1);
      return;
    }
    switch (this.requestKind)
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
      this.listener.onGetSearchResult(searchResult, searchResult.status);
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
      this.listener.onGetDetailSearchResult(detailResult, detailResult.status);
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
      this.listener.onGetCloudRgcResult(rgcResult, rgcResult.status);
      return;
    default:
      return;
    }
  }

  @Override
  public boolean a(String url)
  {
    // Kind and addToken are set before signedUrl(), which reads both; a new request before a pending response
    // arrives changes which callback that response reaches.
    this.requestKind = 10001;
    this.addToken = false;
    return send(signedUrl(url));
  }

  @Override
  public boolean b(String url)
  {
    this.requestKind = 10002;
    this.addToken = false;
    return send(signedUrl(url));
  }

  @Override
  public boolean c(String url)
  {
    this.requestKind = 10003;
    this.addToken = true;
    return send(signedUrl(url));
  }
}

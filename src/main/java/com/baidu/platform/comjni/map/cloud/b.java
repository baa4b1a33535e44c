package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class b extends HttpClient.ProtoResultCallback
{
  final a a_4;

  b(a owner)
  {
    this.a_4 = owner;
  }

  @Override
  public void onFailed(HttpClient.HttpStateError error)
  {
    // Network errors report -3, all others 1.
    if (error == HttpClient.HttpStateError.NETWORK_ERROR)
    {
      a.access$3900(this.a_4, -3);
      return;
    }
    a.access$3900(this.a_4, 1);
  }

  @Override
  public void onSuccess(String response)
  {
    this.a_4.g = response;
    // Parse on the main thread: directly if already there, otherwise posted to f.
    if (this.a_4.a())
      this.a_4.f(response);
    else
      this.a_4.f.post(new c(this, response));
  }
}

/*
 * HTTP result callback for its owner a. A failure is reported through a.reportError with -3 for a
 * network error and 1 for any other error. A success first stores the raw text in
 * owner.lastResponse and only then has it parsed.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class CloudSearchCallback extends HttpClient.ProtoResultCallback
{
  final a owner;

  CloudSearchCallback(a owner)
  {
    this.owner = owner;
  }

  @Override
  public void onFailed(HttpClient.HttpStateError error)
  {
    if (error == HttpClient.HttpStateError.NETWORK_ERROR)
    {
      a.reportError(this.owner, -3);
      return;
    }
    a.reportError(this.owner, 1);
  }

  @Override
  public void onSuccess(String response)
  {
    this.owner.lastResponse = response;
    // Parse on the main thread: directly if already there, otherwise posted to mainHandler.
    if (this.owner.isOnMainThread())
      this.owner.parse(response);
    else
      this.owner.mainHandler.post(new ParseOnMainThread(this, response));
  }
}

package com.baidu.platform.comjni.map.cloud;

class ParseOnMainThread
  implements Runnable
{
  /**
   * Both fields are final; the reply parsed is the one captured when the callback posted this
   * task.
   */
  final CloudSearchCallback callback;
  final String response;

  ParseOnMainThread(CloudSearchCallback callback, String response)
  {
    this.callback = callback;
    this.response = response;
  }

  @Override
  public void run()
  {
    // Posted by CloudSearchCallback to the main thread: the response is parsed and delivered there.
    this.callback.owner.parse(this.response);
  }
}

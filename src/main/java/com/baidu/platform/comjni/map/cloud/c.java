package com.baidu.platform.comjni.map.cloud;

class c
  implements Runnable
{
  final b a;
  final String b;

  c(b callback, String response)
  {
    this.a = callback;
    this.b = response;
  }

  @Override
  public void run()
  {
    // Posted by b to the main thread: the response is parsed and delivered there.
    this.a.a_4.f(this.b);
  }
}

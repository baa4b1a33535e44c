/*
 * Defines the Binder contract that a client process exposes so the server can push a Bundle to it
 * and get an int back. In the receiving process, Stub is subclassed and turns incoming parcels
 * into calls to onServerSendData2Client. Proxy, obtained through asInterface, packs a call into a
 * parcel and sends it through transact. Both sides must agree on DESCRIPTOR, the transaction code,
 * and the presence int written before the Bundle.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Bundle;

public interface IMultiProcessClient extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements io.dcloud.multiprocess.aidl.IMultiProcessClient
  {
    private static final java.lang.String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessClient";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an io.dcloud.multiprocess.aidl.IMultiProcessClient interface,
     * generating a proxy if needed.
     */
    public static io.dcloud.multiprocess.aidl.IMultiProcessClient asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null local interface means the binder lives in this process and is used directly;
      // otherwise a Proxy wraps it and every call crosses the process boundary.
      android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof io.dcloud.multiprocess.aidl.IMultiProcessClient))) {
        return ((io.dcloud.multiprocess.aidl.IMultiProcessClient)iin);
      }
      return new io.dcloud.multiprocess.aidl.IMultiProcessClient.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onServerSendData2Client:
        {
          // Rejects any parcel whose interface token differs from DESCRIPTOR, which Proxy always
          // writes first.
          data.enforceInterface(DESCRIPTOR);
          android.os.Bundle _arg0;
          // This int mirrors Proxy: 0 means the caller passed null, and any other value means a
          // Bundle follows.
          if ((0!=data.readInt())) {
            _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.onServerSendData2Client(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements io.dcloud.multiprocess.aidl.IMultiProcessClient
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int onServerSendData2Client(android.os.Bundle data) throws android.os.RemoteException
      {
        // Both parcels come from a pool and are returned in the finally block even when transact
        // or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data!=null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 makes this a blocking two-way call, so it returns only after the remote
          // onTransact has written its reply.
          mRemote.transact(Stub.TRANSACTION_onServerSendData2Client, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * The server interface uses the same numeric code; they do not clash because each code is
     * dispatched by a different binder.
     */
    static final int TRANSACTION_onServerSendData2Client = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public int onServerSendData2Client(Bundle data) throws android.os.RemoteException;
}

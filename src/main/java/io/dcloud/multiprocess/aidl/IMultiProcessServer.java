/*
 * Defines the Binder contract of the server process: a client sends a Bundle together with its own
 * IMultiProcessClient callback and gets a Bundle back. Proxy writes the interface token, a
 * presence int, the Bundle and then the callback's binder. Stub.onTransact reads these back in the
 * same order and turns the binder into a callback with IMultiProcessClient.Stub.asInterface, so
 * the server can later call into that client. A null reply Bundle travels as a single 0.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Bundle;

public interface IMultiProcessServer extends
		android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IMultiProcessServer {
		private static final java.lang.String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessServer";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * io.dcloud.multiprocess.aidl.IMultiProcessServer interface,
		 * generating a proxy if needed.
		 */
		public static IMultiProcessServer asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMultiProcessServer))) {
				return ((IMultiProcessServer) iin);
			}
			return new IMultiProcessServer.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onClientSendData2ServerBack: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				if ((0 != data.readInt())) {
					_arg0 = android.os.Bundle.CREATOR
							.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				IMultiProcessClient _arg1;
				// When the proxy wrote null for a missing callback, readStrongBinder gives null
				// and asInterface returns null, so implementations must accept a null
				// callbackClient.
				_arg1 = IMultiProcessClient.Stub
						.asInterface(data.readStrongBinder());
				Bundle _result = this.onClientSendData2Server(
						_arg0, _arg1);
				reply.writeNoException();
				// The presence int comes before the Bundle because the Proxy reads them in that
				// order after readException.
				if ((_result != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value being
					// written into the reply.
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				IMultiProcessServer {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@SuppressWarnings("rawtypes")
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public Bundle onClientSendData2Server(
					Bundle data,
					IMultiProcessClient callbackClient)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				Bundle _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((data != null)) {
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Writing the callback's binder gives the server a live reference to this
					// client, which it can use to call back into it later.
					_data.writeStrongBinder((((callbackClient != null)) ? (callbackClient
							.asBinder()) : (null)));
					mRemote
							.transact(
									Stub.TRANSACTION_onClientSendData2ServerBack,
									_data, _reply, 0);
					_reply.readException();
					// A 0 here means the server returned null; otherwise Bundle.CREATOR rebuilds
					// the result from the reply.
					if ((0 != _reply.readInt())) {
						_result = Bundle.CREATOR
								.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_onClientSendData2ServerBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public Bundle onClientSendData2Server(Bundle data,
			IMultiProcessClient callbackClient)
			throws android.os.RemoteException;

}

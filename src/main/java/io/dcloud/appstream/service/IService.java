/*
 * Defines a hand-written Binder interface for the service: getInfo returns a string and
 * startStreamApp passes appid, title and extras. Stub is the receiving side and turns transaction
 * codes into those two methods. asInterface returns the local object when the binder lives in the
 * same process and otherwise wraps it in Proxy, which writes arguments into a Parcel and calls
 * transact with the same codes and descriptor.
 */
package io.dcloud.appstream.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface {

	public String getInfo() throws RemoteException;
	public void startStreamApp(String appid, String title, String extras) throws RemoteException;

	public abstract class Stub extends Binder implements IService {

		public Stub() {
			// Registers the descriptor so that queryLocalInterface on this binder returns this
			// object.
			this.attachInterface(this, "io.dcloud.appstream.service.IService");
		}

		public static IService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iface = binder
					.queryLocalInterface("io.dcloud.appstream.service.IService");

			// The instanceof test already excludes null.
			if ((iface != null) && (iface instanceof IService)) {
				return (IService) iface;
			}

			return new Stub.Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean success = true;

			// Code 1 maps to getInfo and code 2 to startStreamApp, the same numbers Proxy sends;
			// strings must be read in the order written: appid, title, extras.
			switch (code) {
				case 1: {
					// enforceInterface rejects data whose interface token differs from this
					// descriptor.
					data.enforceInterface("io.dcloud.appstream.service.IService");
					String info = this.getInfo();
					reply.writeNoException();
					reply.writeString(info);
					break;
				}

				case 2: {

					data.enforceInterface("io.dcloud.appstream.service.IService");
					String appid = data.readString();
					String title = data.readString();
					String extras = data.readString();

					this.startStreamApp(appid,title,extras);
					reply.writeNoException();
					break;
				}

				// Answers descriptor queries; any other code goes to Binder's default handling.
				case INTERFACE_TRANSACTION: {
					reply.writeString("io.dcloud.appstream.service.IService");
					break;
				}

				default: {
					success = super.onTransact(code, data, reply, flags);
				}
			}

			return success;
		}

		/**
		 * 表示客户端和Service端是属于不同的进程
		 *
		 */
		private static class Proxy implements IService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return "io.dcloud.appstream.service.IService";
			}

			@Override
			public String getInfo() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("io.dcloud.appstream.service.IService");
					// Flags 0 make a blocking call that waits for the reply; readException
					// rethrows an exception the remote side wrote.
					remote.transact(1, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					// Both parcels are recycled even if transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startStreamApp(String appid, String title, String args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("io.dcloud.appstream.service.IService");
					data.writeString(appid);
					data.writeString(title);
					data.writeString(args);
					remote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

}

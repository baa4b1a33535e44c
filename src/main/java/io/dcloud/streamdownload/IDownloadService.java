/*
 * Carries DownloadService calls between processes over Binder. Stub is the service side:
 * onTransact switches on the transaction code, checks the interface token, reads the arguments,
 * calls the abstract method and writes a status header and any result into the reply. Proxy is the
 * client side: each method writes the token and its arguments into a Parcel, sends it with a
 * blocking transact, rethrows any exception the service reported through readException and then
 * reads the result. asInterface hands back the Stub itself when the binder lives in the caller's
 * process and a Proxy otherwise. Both sides map each method to a transaction code from the same
 * table of constants.
 */
package io.dcloud.streamdownload;

/**
 * Interface of DownloadService for the processes that bind it. Hand-written in the shape the aidl
 * tool generates, because the build has no aidl step.
 */
public interface IDownloadService extends android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements IDownloadService {
		/** Must be identical in both processes; enforceInterface rejects any other token. */
		private static final java.lang.String DESCRIPTOR = "io.dcloud.streamdownload.IDownloadService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object with the token is what lets queryLocalInterface return it in
			// the same process, so asInterface can skip the Proxy and its Parcel copying.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an io.dcloud.streamdownload.IDownloadService interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadService asInterface(android.os.IBinder obj) {
			// A null binder yields null rather than a Proxy, so callers must check the result
			// before calling through it.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns an object only when obj is a local binder attached under
			// this same token; for a binder from another process it returns null.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadService))) {
				return ((IDownloadService) iin);
			}
			// Every call on this Proxy becomes a transact on obj, so each one can throw
			// RemoteException if the service process has gone away.
			return new IDownloadService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			// The Stub is itself the Binder that is handed to the other process.
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Each case reads the arguments in the order the Proxy method wrote them.
			switch (code) {
			// The system asks for the descriptor with this code; no token is written for it, so it
			// is answered without enforceInterface.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getAppRootUrl: {
				// enforceInterface must be the first read: it consumes the token written by
				// writeInterfaceToken and throws SecurityException on a mismatch, and skipping it
				// would shift every later read.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _result = this.getAppRootUrl(data.readString());
				// The status header has to come before the result, because Proxy.readException
				// consumes it before reading the string.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_addSimpleFileTask: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				// The int is read second because the Proxy writes priority between url and
				// saveFileName; reading it in another slot would decode the wrong bytes.
				int _arg1 = data.readInt();
				java.lang.String _arg2 = data.readString();
				java.lang.String _arg3 = data.readString();
				this.addSimpleFileTask(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resetSimpleFileTaskPriority: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				int _arg1 = data.readInt();
				this.resetSimpleFileTaskPriority(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addWgtFileTask: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				// The order here is appid, url, priority, flag, not the url-first order of the
				// simple file call, so the two cases cannot be merged.
				java.lang.String _arg1 = data.readString();
				int _arg2 = data.readInt();
				java.lang.String _arg3 = data.readString();
				this.addWgtFileTask(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resetWgtFileTaskPriority: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				int _arg1 = data.readInt();
				this.resetWgtFileTaskPriority(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_scheduleAppTask: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.String _arg2 = data.readString();
				this.scheduleAppTask(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_downloadPages: {
				data.enforceInterface(DESCRIPTOR);
				this.downloadPages(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setCurrentPage: {
				data.enforceInterface(DESCRIPTOR);
				// The page URL is the only argument; the boolean result is sent back below.
				boolean _result = this.setCurrentPage(data.readString());
				reply.writeNoException();
				// A boolean travels as an int, 1 for true and 0 for false, and the Proxy reads any
				// nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_removeAppTask: {
				data.enforceInterface(DESCRIPTOR);
				this.removeAppTask(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resumeDownload: {
				data.enforceInterface(DESCRIPTOR);
				this.resumeDownload(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_commitPointData0: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				java.lang.String _arg3 = data.readString();
				// Two ints sit between the two strings here, matching the writeInt calls for type
				// and result in the Proxy.
				this.commitPointData0(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_commitPointData: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.String _arg2 = data.readString();
				int _arg3 = data.readInt();
				java.lang.String _arg4 = data.readString();
				java.lang.String _arg5 = data.readString();
				// Six arguments, with the single int in fourth place; any change to the Proxy's
				// write order must be repeated here.
				this.commitPointData(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_commitActivateData: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				this.commitActivateData(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder.onTransact, which answers the standard system
			// codes and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadService {
			/**
			 * The other process's binder; every Proxy call is sent through it.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the same token the Stub checks, so both sides name the interface the same
			 * way.
			 */
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public java.lang.String getAppRootUrl(java.lang.String appid) throws android.os.RemoteException {
				// Parcels come from a shared pool; the finally block gives both back even when
				// transact or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					// Flags 0 make this a two-way call: the calling thread blocks until the
					// service's onTransact returns, so calling it from the main thread stalls the
					// UI for as long as the service takes.
					mRemote.transact(Stub.TRANSACTION_getAppRootUrl, _data, _reply, 0);
					// Reads the header written by writeNoException, or throws the exception the
					// service wrote in its place, before any result is read.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				// Reached only when no exception was thrown, which is why _result can be declared
				// without an initial value.
				return _result;
			}

			@Override
			public void addSimpleFileTask(java.lang.String url, int priority, java.lang.String saveFileName,
					java.lang.String flag) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeInt(priority);
					_data.writeString(saveFileName);
					_data.writeString(flag);
					// Even with no result, the caller waits for the reply so that readException
					// can surface a failure from the service.
					mRemote.transact(Stub.TRANSACTION_addSimpleFileTask, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resetSimpleFileTaskPriority(java.lang.String url, int priority)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeInt(priority);
					// Only url and priority are sent; the service side must find the earlier task
					// by that url.
					mRemote.transact(Stub.TRANSACTION_resetSimpleFileTaskPriority, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void addWgtFileTask(java.lang.String appid, java.lang.String url, int priority,
					java.lang.String flag) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					_data.writeString(url);
					_data.writeInt(priority);
					_data.writeString(flag);
					// The write order must stay appid, url, priority, flag to match the reads in
					// onTransact.
					mRemote.transact(Stub.TRANSACTION_addWgtFileTask, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resetWgtFileTaskPriority(java.lang.String url, int priority)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeInt(priority);
					mRemote.transact(Stub.TRANSACTION_resetWgtFileTaskPriority, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void scheduleAppTask(java.lang.String appid, java.lang.String launchType, java.lang.String from)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					_data.writeString(launchType);
					_data.writeString(from);
					mRemote.transact(Stub.TRANSACTION_scheduleAppTask, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void downloadPages(java.lang.String appid) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					mRemote.transact(Stub.TRANSACTION_downloadPages, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean setCurrentPage(java.lang.String url) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_setCurrentPage, _data, _reply, 0);
					_reply.readException();
					// Decodes the 1 or 0 written by onTransact back into a boolean.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void removeAppTask(java.lang.String appid) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					mRemote.transact(Stub.TRANSACTION_removeAppTask, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resumeDownload(java.lang.String appid) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					mRemote.transact(Stub.TRANSACTION_resumeDownload, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void commitPointData0(java.lang.String appid, int type, int result, java.lang.String errcode)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					_data.writeInt(type);
					_data.writeInt(result);
					_data.writeString(errcode);
					mRemote.transact(Stub.TRANSACTION_commitPointData0, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void commitPointData(java.lang.String appid, java.lang.String category, java.lang.String itemToken,
					int type, java.lang.String guid, java.lang.String device) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appid);
					_data.writeString(category);
					_data.writeString(itemToken);
					_data.writeInt(type);
					_data.writeString(guid);
					_data.writeString(device);
					// The write order here is appid, category, itemToken, type, guid, device,
					// which onTransact reads in the same sequence.
					mRemote.transact(Stub.TRANSACTION_commitPointData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void commitActivateData(java.lang.String url, java.lang.String appid)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeString(appid);
					mRemote.transact(Stub.TRANSACTION_commitActivateData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Proxy and Stub share this table; changing an offset changes which method a call reaches
		 * in any process whose table differs.
		 */
		static final int TRANSACTION_getAppRootUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_addSimpleFileTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_resetSimpleFileTaskPriority = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_addWgtFileTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_resetWgtFileTaskPriority = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_scheduleAppTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_downloadPages = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setCurrentPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_removeAppTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_resumeDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_commitPointData0 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_commitPointData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		/**
		 * The highest code in use; a method added later would take the next offset.
		 */
		static final int TRANSACTION_commitActivateData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
	}

	/** Root URL of the current app (AppTask.getRootUrl()), or null when no app is current. */
	public java.lang.String getAppRootUrl(java.lang.String appid) throws android.os.RemoteException;

	/**
	 * Arguments are sent in this parameter order, and both the Proxy and onTransact depend on it.
	 */
	public void addSimpleFileTask(java.lang.String url, int priority, java.lang.String saveFileName,
			java.lang.String flag) throws android.os.RemoteException;

	public void resetSimpleFileTaskPriority(java.lang.String url, int priority) throws android.os.RemoteException;

	/**
	 * Unlike addSimpleFileTask, appid comes first and no file name is passed.
	 */
	public void addWgtFileTask(java.lang.String appid, java.lang.String url, int priority, java.lang.String flag)
			throws android.os.RemoteException;

	public void resetWgtFileTaskPriority(java.lang.String url, int priority) throws android.os.RemoteException;

	public void scheduleAppTask(java.lang.String appid, java.lang.String launchType, java.lang.String from)
			throws android.os.RemoteException;

	/**
	 * Only the appid is sent; which pages are fetched is decided by the implementation.
	 */
	public void downloadPages(java.lang.String appid) throws android.os.RemoteException;

	/** True when pages.zip has been started for the page. */
	public boolean setCurrentPage(java.lang.String url) throws android.os.RemoteException;

	/**
	 * Void, yet still a blocking two-way call, like every method here.
	 */
	public void removeAppTask(java.lang.String appid) throws android.os.RemoteException;

	public void resumeDownload(java.lang.String appid) throws android.os.RemoteException;

	/**
	 * Its arguments are two strings around two ints: appid, type, result, errcode.
	 */
	public void commitPointData0(java.lang.String appid, int type, int result, java.lang.String errcode)
			throws android.os.RemoteException;

	public void commitPointData(java.lang.String appid, java.lang.String category, java.lang.String itemToken,
			int type, java.lang.String guid, java.lang.String device) throws android.os.RemoteException;

	/**
	 * url comes before appid here, the reverse of most methods, so callers must mind the order.
	 */
	public void commitActivateData(java.lang.String url, java.lang.String appid) throws android.os.RemoteException;
}

/*
 * Runs the server end of the cross-process link. Clients bind and receive a
 * MultiProcessServiceImpl, then send Bundles tagged with an int under "FLAG", and each flag is
 * dispatched to a session or running-class operation. When a client starts a session, its binder
 * is stored in classBinders under an app Class and the client is registered in clientCallbacks.
 * sendMessage2Client later uses that Class to find the matching registered callback and push data
 * to it. Running-class bookkeeping is delegated to AppActivityMgr, which receives this service on
 * create and is cleared on destroy. The public operations are synchronized on the service, so they
 * run one at a time.
 */
package io.dcloud.multiprocess.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.src.dcloud.adapter.DCloudBaseService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//多进程通信service，负责Client与Server端的通信，即aidl通信
public class MultiProcessService extends DCloudBaseService {
	// 存储<Class,Binder>
	private Map<Class, IBinder> classBinders;
	// 用來存放Client端註冊超過的AIDL對象集合
	private RemoteCallbackList<IMultiProcessClient> clientCallbacks;
	/**
	 * Created on the first bind and reused, so every binding client talks to the same Stub
	 * instance.
	 */
	private MultiProcessServiceImpl serviceImpl;
	/**
	 * Set in onCreateImpl and nulled in onDestroyImpl; the request methods rely on it being set.
	 */
	private AppActivityMgr appActivityMgr;

	public MultiProcessService() {
		super();
		// The synchronized wrapper matters because ClientCallbackList.onCallbackDied reads this
		// map without holding the service lock.
		classBinders = Collections
				.synchronizedMap(new HashMap<Class, IBinder>());
		serviceImpl = null;
		appActivityMgr = null;
		// This subclass also clears a dead client's running Class when that client's process dies.
		clientCallbacks = new ClientCallbackList<IMultiProcessClient>();
	}

	@Override
	public void onCreateImpl() {
		Logger.d("multi_process",
				"MultiProcessService.onCreateImpl().Process.myPid()="
						+ Process.myPid());
		Logger.d("multi_process", "MultiProcessService.onCreateImpl()");
		super.onCreateImpl();
		appActivityMgr = AppActivityMgr
				.getInstance(getApplicationContext());
		// Gives the manager a reference back to this service; onDestroyImpl clears it again.
		appActivityMgr.setMessengerService(this);
	}

	@Override
	public IBinder onBindImpl(Intent intent) {
		Logger.d("multi_process",
				"MultiProcessService.onBindImpl().Process.myPid()="
						+ Process.myPid());
		Logger.d("multi_process", "MultiProcessService.onBindImpl()");
		Logger.d("multi_process",
				"MultiProcessService.onBindImpl().packageName=" + getPackageName());
		if (serviceImpl == null) {
			serviceImpl = new MultiProcessServiceImpl();
		}
		return serviceImpl;
	}

	@Override
	public void onDestroyImpl() {
		Logger.d("multi_process", "MultiProcessService.onDestroyImpl()");
		// kill unregisters every callback, so no death notification reaches onCallbackDied after
		// the map below is cleared.
		clientCallbacks.kill();
		classBinders.clear();
		classBinders = null;
		appActivityMgr.setMessengerService(null);
		appActivityMgr = null;
		serviceImpl = null;
		super.onDestroyImpl();
	}

	public synchronized void remove4RunningAppBinders(Class clz) {
		Logger.d("multi_process",
				"MultiProcessService.remove4RunningAppBinders()");
		// The Class mapping is removed first, so it is gone even when no registered callback
		// matches the binder.
		IBinder binder = classBinders.remove(clz);
		if (binder != null) {
			IMultiProcessClient toBeRemoved = null;
			// beginBroadcast takes a snapshot of the registered callbacks and must be paired with
			// finishBroadcast; the matching client is unregistered only after that pairing closes.
			int N = clientCallbacks.beginBroadcast();
			IMultiProcessClient client;
			for (int i = 0; i < N; i++) {
				client = clientCallbacks.getBroadcastItem(i);
				// Binders are compared by identity: this process sees one proxy object per remote
				// binder, so == finds the client whose binder startSession stored.
				if (binder == client.asBinder()) {
					toBeRemoved = client;
					break;
				}
			}
			clientCallbacks.finishBroadcast();
			if (toBeRemoved != null) {
				clientCallbacks.unregister(toBeRemoved);
			}
		}
	}

	public synchronized int sendMessage2Client(
			Class clzz, Bundle messageFromServer) {
		Logger.d("multi_process",
				"MultiProcessService.sendMessage2Client()--1");
		// If no session was recorded for clzz, binder is null and normally no client matches, so
		// the method ends up returning 0.
		IBinder binder = classBinders.get(clzz);
		IMultiProcessClient target = null;
		int N = clientCallbacks.beginBroadcast();
		IMultiProcessClient client;
		for (int i = 0; i < N; i++) {
			client = clientCallbacks.getBroadcastItem(i);
			if (binder == client.asBinder()) {
				target = clientCallbacks.getBroadcastItem(i);
				break;
			}
		}
		clientCallbacks.finishBroadcast();
		Logger.d("multi_process",
				"MultiProcessService.sendMessage2Client()--2");
		if (target != null) {
			Logger.d("multi_process",
					"MultiProcessService.sendMessage2Client()--3");
			// A dead client is not called; the method falls through to return 0, which it also
			// does when the remote call throws.
			if (target.asBinder().isBinderAlive()) {
				Logger.d("multi_process",
						"MultiProcessService.sendMessage2Client()--4");
				try {
					Logger.d("multi_process",
							"MultiProcessService.sendMessage2Client()--5");
					return target.onServerSendData2Client(messageFromServer);
				} catch (Exception e) {
					Logger.d("multi_process",
							"MultiProcessService.sendMessage2Client().e="
									+ e.getMessage());
					e.printStackTrace();
				}
			}
		}
		Logger.d("multi_process",
				"MultiProcessService.sendMessage2Client()--6");
		return 0;
	}

	/**
	 * Binder object handed to every bound client. It runs on binder threads and routes each
	 * request to the synchronized methods of the enclosing service.
	 */
	public class MultiProcessServiceImpl extends IMultiProcessServer.Stub {

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public Bundle onClientSendData2Server(
				Bundle clientMessage,
				IMultiProcessClient callbackClient
				) throws RemoteException {
			Logger.d("multi_process",
					"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server()");
			Bundle bundle = null;
			// A null or empty message yields null. Otherwise the reply defaults to a fresh empty
			// Bundle, which only some flags fill.
			if (clientMessage != null && !clientMessage.isEmpty()) {
				bundle = new Bundle();
				// getInt returns 0 when FLAG is absent; 0 matches no case, so the client gets back
				// the empty Bundle.
				switch (clientMessage.getInt("FLAG")) {
				case 1000:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION");
					startSession(clientMessage, callbackClient);
					break;
				case 1001:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION");
					endSession(clientMessage, callbackClient);
					break;
				case 10002:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_RUN_CLASS");
					runClass(clientMessage);
					break;
				case 1003:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS");
					stopRunClass(clientMessage);
					break;
				case 1006:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION_AND_STOP_RUN_CLASS");
					endSessionAndStopClass(clientMessage, callbackClient);
					break;
				case 10005:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION_AND_RUN_CLASS");
					// Only this case replaces the default reply, and startSessionAndRunClass may
					// return null.
					bundle = startSessionAndRunClass(clientMessage,
							callbackClient);
					break;
				case 1004:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS_BY_APP");
					stopRunClassByApp(clientMessage);
					break;
				case 1007:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_AVAILABLE_CLASS");
					Class availableClass = getAvailableClass(clientMessage);
					// The reply repeats flag 1007 and carries the Class under APP_CLASS, which can
					// be null if the manager finds none.
					bundle.putInt("FLAG", 1007);
					bundle.putSerializable("APP_CLASS", availableClass);
					break;
				case 1008:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_APP_BY_MAIN");
					startAppByMain(clientMessage);
					break;
				case 1010:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_MOVE_CLASS_2_STACK_TOP");
					moveClass2StackTop(clientMessage);
					break;
				case 1012:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_SDK_SHORT_CUT_ACTIVITY_NAME");
					bundle.putString("activityNameSDK", ShortCutUtil.activityNameSDK);
					break;
				case 1014:
					Logger.d("multi_process",
							"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_CLOSESTREAMAPPMAINACTIVITY");
					// Calls closeSplashPage with false through reflection; the class and method
					// are named as strings and the boolean parameter type is given for the method
					// lookup.
					PlatformUtil.invokeMethod("io.dcloud.appstream.StreamAppMainActivity",
							"closeSplashPage", null,
							new Class[]{boolean.class},
							new Object[]{false});
					break;
				}
				return bundle;
			}
			return bundle;
		}
	}

	public synchronized Bundle startSessionAndRunClass(Bundle bundle,
													   IMultiProcessClient callbackClient) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.startSessionAndRunClass()");
		Bundle reply = null;
		if (bundle != null && !bundle.isEmpty()) {
			// A missing APP_CLASS key gives null here, and that null is still passed on to put and
			// addClass2Running.
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			String[] ids = bundle.getStringArray("APP_IDS");
			if (callbackClient != null){
				// The mapping and the registration are made together so that sendMessage2Client
				// can later find this client by its Class.
				classBinders.put(clzz, callbackClient.asBinder());
				clientCallbacks.register(callbackClient);
			}
			// Running state is recorded even when no callback was supplied.
			appActivityMgr.addClass2Running(ids, clzz);
			// The reply is the result of checkBeforeBindServiceMessage, which returns null as that
			// method stands.
			reply = checkBeforeBindServiceMessage(clzz);
		}
		return reply;
	}

	private Bundle checkBeforeBindServiceMessage(Class clzz) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.checkBeforeBindServiceMessage()");
		return null;
	}

	public synchronized void endSessionAndStopClass(Bundle bundle,
													IMultiProcessClient callbackClient) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.endSessionAndStopClass()");
		if (bundle != null && !bundle.isEmpty()) {
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			if (callbackClient != null) {
				// Unlike endSession, this drops only the callback registration and the running
				// state and leaves the classBinders entry in place.
				clientCallbacks.unregister(callbackClient);
			}
			appActivityMgr.removeClass4Running(clzz);
		}
	}

	public synchronized void startSession(Bundle bundle,
										  IMultiProcessClient callbackClient) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.startSession()");
		if (bundle != null && !bundle.isEmpty()) {
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			// Nothing is recorded unless both the Class and the callback are present.
			if (clzz != null && callbackClient != null) {
				classBinders.put(clzz, callbackClient.asBinder());
				clientCallbacks.register(callbackClient);
			}
		}
	}

	public synchronized void endSession(Bundle bundle,
										IMultiProcessClient callbackClient) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.endSession()");
		if (bundle != null && !bundle.isEmpty()) {
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			if (clzz != null) {
				classBinders.remove(clzz);
			}
			if (callbackClient != null) {
				clientCallbacks.unregister(callbackClient);
			}
			// This is reached even when clzz is null; that case is left to AppActivityMgr.
			appActivityMgr.removeClass4Running(clzz);
		}
	}

	public synchronized void runClass(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.runClass()");
		if (bundle != null && !bundle.isEmpty()) {
			String appid = bundle.getString("appid");
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			// The single appid is wrapped in a one-element array so the same manager call as in
			// startSessionAndRunClass can be used.
			appActivityMgr.addClass2Running(new String[]{appid}, clzz);
		}
	}

	public synchronized void stopRunClass(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.stopRunClass()");
		if (bundle != null && !bundle.isEmpty()) {
			Class clzz = (Class) bundle.getSerializable("APP_CLASS");
			appActivityMgr.removeClass4Running(clzz);
		}
	}

	public synchronized void stopRunClassByApp(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.stopRunClassByApp()");
		if (bundle != null && !bundle.isEmpty()) {
			String appid = bundle.getString("appid");
			appActivityMgr.removeClass4RunningByApp(appid);
		}
	}

	public synchronized Class getAvailableClass(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.getAvailableClass()");
		if (bundle != null && !bundle.isEmpty()) {
			String appid = bundle.getString("appid");
			return appActivityMgr.getAvailableClass(appid);
		}
		return null;
	}

	public synchronized int startAppByMain(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.startAppByMain()");
		if (bundle != null && !bundle.isEmpty()) {
			// getParcelable returns null when "intent" is absent, and that value is passed on as
			// is; the method returns 0 either way.
			Intent intent = bundle.getParcelable("intent");
			appActivityMgr.startAppByMain(intent);
		}
		return 0;
	}

	public synchronized void moveClass2StackTop(Bundle bundle) {
		Logger.d("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.moveClass2StackTop()");
		if (bundle != null && !bundle.isEmpty()) {
			String appid = bundle.getString("appid");
			appActivityMgr.getClass4RunningAppActivities(appid);
		}
	}


	// 客户端进程死亡时，移除其对应的运行中Class
	class ClientCallbackList<E extends IInterface> extends RemoteCallbackList {

		/**
		 * RemoteCallbackList calls this when a registered client's process dies. The base handling
		 * runs first, then the Class whose stored binder is the dead one is removed from the
		 * running set.
		 */
		public void onCallbackDied(IInterface callback) {
			Logger.d("multi_process",
					"MultiProcessService.RemoteCallbackListExt.onCallbackDied()");
			super.onCallbackDied((E) callback);
			// the synchronized map's toArray holds its lock while it copies the keys
			for (Class clz : classBinders.keySet().toArray(new Class[0])) {
				IBinder binder = classBinders.get(clz);
				// The loop stops at the first Class mapped to this binder.
				if (callback.asBinder() == binder) {
					appActivityMgr.removeClass4Running(clz);
					break;
				}
			}
		}

		@Override
		public boolean unregister(IInterface callback) {
			Logger.d("multi_process",
					"MultiProcessService.RemoteCallbackListExt.unregister()");
			return super.unregister((E) callback);
		}
	}

}

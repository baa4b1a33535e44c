package io.dcloud.multiprocess.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.net.URISyntaxException;

/**
 * Base of the app slot activities of multi-process mode. Each slot runs in its own process and
 * tells MultiProcessService (in the main process) which app it runs; the service can take the
 * slot back for another app (FLAG 2001), and the slot then closes.
 * Slot classes must extend this class directly (see AppActivityMgr).
 */
public class MultiProcessBaseActivity extends WebAppActivity {
	private static final String TAG = "multi_process";
	/**
	 * These numbers travel as the FLAG entry of the Bundle and are matched on the other side of
	 * the binder, so each must keep the value the service compares against.
	 */
	private static final int FLAG_START_SESSION_AND_RUN_CLASS = 10005;
	private static final int FLAG_END_SESSION_AND_STOP_RUN_CLASS = 1006;
	private static final int FLAG_SERVER_CLOSE_CLASS = 2001;
	private static final int FLAG_SERVER_RESTARTED = 3000;

	/**
	 * Set and cleared by the connection callbacks and onDestroy; sendToServer reads it once into a
	 * local so it cannot turn null between the check and the call.
	 */
	private volatile IMultiProcessServer server;
	/** Set when the service gave this slot to another app; it has already freed the slot then. */
	private volatile boolean released = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final IMultiProcessClient.Stub client = new IMultiProcessClient.Stub() {
		@Override
		public int onServerSendData2Client(Bundle data) throws RemoteException {
			// Runs on a binder thread while the service holds its lock waiting for the answer, so
			// nothing here may call the service.
			if (data != null && data.getInt("FLAG") == FLAG_SERVER_CLOSE_CLASS) {
				// Set before finish is posted, so onDestroy sees it and does not send END for a
				// slot the service has already given to another app.
				released = true;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
				// 1 tells the service the close was taken; every other message is answered with 0.
				return 1;
			}
			return 0;
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			server = IMultiProcessServer.Stub.asInterface(service);
			// Registration waits for the bind because sendToServer drops the message while server
			// is null.
			sendToServer(FLAG_START_SESSION_AND_RUN_CLASS);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			server = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The main process started again and knows no running app: register once more.
			if (intent.getIntExtra("FLAG", 0) == FLAG_SERVER_RESTARTED) {
				sendToServer(FLAG_START_SESSION_AND_RUN_CLASS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate so WebAppActivity starts from the saved intent, not the
		// one the system recreated the activity with.
		restoreLaunchIntent();
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, MultiProcessService.class), connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter("SERVER_SEND_BROAD_CAST");
		// The registerReceiver overload with flags exists from API 33; RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering this action.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so a restart broadcast during teardown cannot register the closing
		// slot again.
		unregisterReceiver(receiver);
		// A recreation (not finishing) keeps the session, and a released slot already belongs to
		// another app, so END is sent in neither case.
		if (isFinishing() && !released) {
			sendToServer(FLAG_END_SESSION_AND_STOP_RUN_CLASS);
		}
		// END goes out before unbinding because sendToServer needs the live server.
		unbindService(connection);
		server = null;
		super.onDestroy();
	}

	/**
	 * AppActivityMgr saved the intent of the app given to this slot under the class name; it is
	 * the current one even when the system recreates the activity with an older intent.
	 */
	private void restoreLaunchIntent() {
		Object uri = AppActivityMgr.readData4Disk(this, getClass().getName());
		// Anything but a String, null included, leaves the intent the activity was started with.
		if (uri instanceof String) {
			try {
				setIntent(Intent.parseUri((String) uri, 0));
			} catch (URISyntaxException e) {
				Logger.e(TAG, "MultiProcessBaseActivity bad launch intent " + e.getMessage());
			}
		}
	}

	private void sendToServer(int flag) {
		IMultiProcessServer s = server;
		if (s == null) {
			return;
		}
		Bundle data = new Bundle();
		data.putInt("FLAG", flag);
		data.putSerializable("APP_CLASS", getClass());
		if (flag == FLAG_START_SESSION_AND_RUN_CLASS) {
			// Without an appid extra, START carries no APP_IDS entry.
			String appid = getIntent().getStringExtra("appid");
			if (!TextUtils.isEmpty(appid)) {
				data.putStringArray("APP_IDS", new String[]{appid});
			}
		}
		try {
			s.onClientSendData2Server(data, client);
		} catch (RemoteException e) {
			Logger.e(TAG, "MultiProcessBaseActivity send " + flag + " failed " + e.getMessage());
		}
	}
}

/*
 * Stand-in for the host runtime's DCloudBaseService: the base of the runtime's services. The
 * lifecycle methods are final and hand over to the *Impl methods that subclasses override; the
 * defaults do what android.app.Service does.
 */
package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DCloudBaseService extends Service {
	public Service that = this;

	@Override
	public final IBinder onBind(Intent intent) {
		return onBindImpl(intent);
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		onCreateImpl();
	}

	@Override
	public final void onDestroy() {
		onDestroyImpl();
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		return onStartCommandImpl(intent, flags, startId);
	}

	public IBinder onBindImpl(Intent intent) {
		return null;
	}

	public void onCreateImpl() {
	}

	public void onDestroyImpl() {
	}

	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Robolectric tests for ProtectService as a client sees it through the exported IService AIDL
 * interface. bind resolves the service by its action in this package, checks that it is
 * ProtectService and exported, then plays the system's part: it registers the service's binder for
 * that intent and idles the main looper so a ServiceConnection receives it. Apps are made to run
 * by opening WebAppActivity with an appid. The tests check getInfo's JSON of package, version,
 * active and unactive apps, and that startStreamApp turns a query-string of extras into a
 * StreamAppMainActivity intent.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import io.dcloud.WebAppActivity;
import io.dcloud.common.util.BaseInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Another app binds the exported service by its action and calls the IService binder. */
@RunWith(RobolectricTestRunner.class)
public class ProtectServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A new process runs no app. */
	@Before
	public void clear() {
		BaseInfo.sLastRunApp = null;
		BaseInfo.sRunningApp.clear();
	}

	private IService bind() {
		Intent intent = new Intent("io.dcloud.appstream.service.IService").setPackage(app.getPackageName());
		// Resolving by action proves the manifest declares the service for this action, which is
		// how another app would find it.
		ServiceInfo declared = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		assertEquals(ProtectService.class.getName(), declared.name);
		assertTrue(declared.exported);
		// Binding is the host's part: the system hands the service's binder to the client.
		ProtectService service = Robolectric.buildService(ProtectService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ProtectService.class), service.onBind(intent));
		// A one-element array lets the anonymous connection hand the binder back to this method.
		final IBinder[] bound = {null};
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected runs on the main looper, so the looper is idled before the binder is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return IService.Stub.asInterface(bound[0]);
	}

	/** The host shows an app in its web activity when the app opens. */
	private ActivityController<WebAppActivity> open(String appid) {
		return Robolectric.buildActivity(WebAppActivity.class, new Intent().putExtra("appid", appid)).setup();
	}

	@Test
	public void answersInfoAndStartsAnApp() throws Exception {
		ActivityController<WebAppActivity> other = open("other");
		open("demo");
		// demo is marked as the last run app, so it is active and other is the only unactive app.
		BaseInfo.sLastRunApp = "demo";
		IService service = bind();

		JSONObject info = new JSONObject(service.getInfo());
		assertEquals(app.getPackageName(), info.getString("pname"));
		assertEquals("1.0", info.getString("ver"));
		assertEquals("demo", info.getJSONObject("active").getString("appid"));
		assertEquals("other", info.getJSONArray("unactive").getJSONObject(0).getString("appid"));
		assertEquals(1, info.getJSONArray("unactive").length());
		// an app that ends is no longer running
		other.destroy();
		assertEquals(0, new JSONObject(service.getInfo()).getJSONArray("unactive").length());

		// The extras string is URL-encoded: __adurl is decoded into __first_web_url__ and also
		// sets __start_first_web__.
		service.startStreamApp("other", "Other", "extras=p1&__sc=force&__adurl=http%3A%2F%2Fad.example%2Fa");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("io.dcloud.appstream.StreamAppMainActivity", started.getComponent().getClassName());
		assertEquals("other", started.getStringExtra("appid"));
		assertEquals("Other", started.getStringExtra("__name__"));
		assertEquals("p1", started.getStringExtra("__extras__"));
		assertEquals("force", started.getStringExtra("__sc"));
		assertEquals("http://ad.example/a", started.getStringExtra("__first_web_url__"));
		assertTrue(started.getBooleanExtra("__start_first_web__", false));
		// Apps started through this service carry the launcher "scheme" and leave __am unset.
		assertEquals("scheme", started.getStringExtra("__launcher__"));
		assertFalse(started.getBooleanExtra("__am", false));
	}

	@Test
	public void startWithoutAppidStartsNothing() throws Exception {
		// An empty appid starts no activity, even with null extras.
		bind().startStreamApp("", "Other", null);

		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

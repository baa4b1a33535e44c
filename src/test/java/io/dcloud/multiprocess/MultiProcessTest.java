package io.dcloud.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import io.dcloud.WebAppActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessActivity1;
import io.dcloud.multiprocess.activity.MultiProcessActivity2;
import io.dcloud.multiprocess.service.MultiProcessService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Apps opened from the main process go to the manifest's two slot activities. Robolectric runs every
 * process in this JVM; the system's part (binding the service, starting the slot activity) is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity main;

	@Before
	public void setUp() {
		// Android names the application's process after the package; Robolectric leaves it unset.
		app.getApplicationInfo().processName = app.getPackageName();
		main = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppActivityMgr.getInstance(app).release();
		BaseInfo.sLastRunApp = null;
	}

	/** The system starts the slot activity that AppActivityMgr chose, with the given intent. */
	private ActivityController<? extends Activity> startSlot(Intent intent) throws Exception {
		// The slot class is read from the intent's component, as the system would do when starting
		// it.
		Class<? extends Activity> slot = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(slot, intent).setup();
		// Idling runs any work the slot posted to the main looper before the test checks the
		// running apps.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private Intent open(String appid) {
		// The manager starts the slot through main, so the started intent is read from main's
		// shadow.
		AppActivityMgr.getInstance(app).startApp(main, new Intent().putExtra("appid", appid));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void slotsRunAppsAndTheLeastRecentlyUsedIsEvicted() throws Exception {
		MultiProcessService service = Robolectric.buildService(MultiProcessService.class).create().get();
		Intent bind = new Intent(app, MultiProcessService.class);
		// The manager reaches MultiProcessService by binding; registering its binder lets that
		// bind succeed inside this JVM.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, MultiProcessService.class), service.onBind(bind));
		AppActivityMgr mgr = AppActivityMgr.getInstance(app);
		assertFalse(mgr.isSingleProcessMode());

		Intent toA = open("a");
		assertEquals(MultiProcessActivity1.class.getName(), toA.getComponent().getClassName());
		ActivityController<? extends Activity> a = startSlot(toA);
		Intent toB = open("b");
		assertEquals(MultiProcessActivity2.class.getName(), toB.getComponent().getClassName());
		ActivityController<? extends Activity> b = startSlot(toB);
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), mgr.getRunningAppId());

		// Both slots are taken: "a" was used least recently, so its slot closes and goes to "c".
		Intent toC = open("c");
		assertEquals(MultiProcessActivity1.class.getName(), toC.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		// Eviction finishes the old slot's activity; destroying it frees the slot.
		assertTrue(a.get().isFinishing());
		a.destroy();
		// The slot is started again with its old intent; it reads the app it was given from the saved data.
		ActivityController<? extends Activity> c = startSlot(toA);
		// toA was built for "a", yet the restarted activity's intent now carries "c".
		assertEquals("c", c.get().getIntent().getStringExtra("appid"));
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), mgr.getRunningAppId());

		// A slot closed by the user reports its end and frees the slot.
		b.get().finish();
		b.destroy();
		assertEquals(new HashSet<String>(Arrays.asList("c")), mgr.getRunningAppId());
		// The slot freed by "b" is the one the next app gets.
		assertEquals(MultiProcessActivity2.class.getName(), open("d").getComponent().getClassName());
	}

	@Test
	public void aShownTitleBarMeansSingleProcessMode() throws Exception {
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, WebAppActivity.class), 0);
		// Giving WebAppActivity a theme with a title bar is what switches the manager to
		// single-process mode.
		info.theme = android.R.style.Theme;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

		assertTrue(AppActivityMgr.getInstance(app).isSingleProcessMode());
		Intent started = open("a");
		// In single-process mode the app opens in WebAppActivity itself; only sLastRunApp records
		// it and no running set is kept.
		assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("a", BaseInfo.sLastRunApp);
		assertNull(AppActivityMgr.getInstance(app).getRunningAppId());
	}
}

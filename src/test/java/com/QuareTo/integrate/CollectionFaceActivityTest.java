/*
 * Robolectric tests of CollectionFaceActivity for each "type" extra: "pai", "shi", "out" and none.
 * Host.PictureCamera is the shadow camera, and its static scene decides which seeded face the
 * screen photographs. open sets that scene, builds the activity and fires its surface callbacks by
 * hand, so the camera starts as on a device. No face is registered and no user is set in setUp;
 * the card number and uid come in through the intent that type builds. Results are read from the
 * button text, the latest dialog, toasts, the result code and the platform's records.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.H55F5A7E4.R;
import platform.TrainingPlatform;

/**
 * Host.PictureCamera replaces the camera in every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PictureCamera.class)
public class CollectionFaceActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TrainingPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform(folder.getRoot());
		FaceImages.addFrontCamera();
		StaticUserManager.setUser(null);
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/** Opens the screen with the camera showing the face drawn from {@code seed}, its surface ready. */
	private CollectionFaceActivity open(Intent intent, int seed) {
		// The scene is static, so it must be set before the activity opens its camera, and it
		// stays for later opens until changed.
		Host.PictureCamera.scene = FaceImages.face(seed);
		CollectionFaceActivity activity = Robolectric.buildActivity(CollectionFaceActivity.class, intent).setup().get();
		// Robolectric creates no surface, so each registered surfaceCreated callback is called
		// here to start what the screen does once its surface exists.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.collection_face)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return activity;
	}

	private static String dialogTitle() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	private static Intent type(String type) {
		// Every intent carries Host.ICARD and uid "7" with the given type.
		return new Intent().putExtra("type", type).putExtra("icard", Host.ICARD).putExtra("uid", "7");
	}

	@Test
	public void paiUploadsTheFace() throws Exception {
		// Seed 2 is collected, and the wait ends on the button's success text before the dialog
		// title is checked.
		CollectionFaceActivity activity = open(type("pai"), 2);
		Button start = activity.findViewById(R.id.start_collection);
		start.performClick();
		Host.waitFor(() -> "采集成功".contentEquals(start.getText()));
		assertEquals("人脸特征采集成功！", dialogTitle());
	}

	@Test
	public void shiAcceptsTheSameFaceAndRetriesAnotherThenSaysSo() throws Exception {
		// Collecting face 1 first gives "shi" a face to compare with.
		open(type("pai"), 1);
		CollectionFaceActivity same = open(type("shi"), 1);
		same.findViewById(R.id.start_collection).performClick();
		Host.waitFor(same::isFinishing);
		// The same face finishes the screen with result code 8888; face 2 below leaves it open
		// with the retry text and a dialog.
		assertEquals(8888, shadowOf(same).getResultCode());

		CollectionFaceActivity other = open(type("shi"), 2);
		Button start = other.findViewById(R.id.start_collection);
		start.performClick();
		Host.waitFor(() -> "重新识别".contentEquals(start.getText()));
		assertEquals("人脸比对不成功，请前去个人资料中进行人脸采集！", dialogTitle());
	}

	@Test
	public void outUploadsTheSignOutPhotoThenTheScoreAndFinishes() throws Exception {
		// Start time "0" and "IN1" as the sign-in photo id; "IN1" must come back as the score's
		// inphotoid.
		Intent intent = type("out").putExtra("trainid", "T1").putExtra("itemcode", "2110101").putExtra("subject", "1")
				.putExtra("trainTimeStart", "0").putExtra("loginphotootsid", "IN1").putExtra("sumtimes", "30");
		CollectionFaceActivity activity = open(intent, 1);
		activity.findViewById(R.id.start_collection).performClick();
		Host.waitFor(activity::isFinishing);
		JSONObject sign = platform.records("sign/theorySignInOut").get(0);
		assertEquals("2", sign.getString("signInOutType"));
		JSONObject score = platform.records("trainperiod/appStuTheoryTrain").get(0);
		assertEquals("IN1", score.getString("inphotoid"));
		// The score is tied to the sign-out record through outphotoid.
		assertEquals(sign.getString("id"), score.getString("outphotoid"));
		assertEquals(150, platform.student(Host.ICARD).getIntValue("duration"));
	}

	@Test
	public void aReplyWithNoAnswerFailsAndTheSignOutCanBeTakenAgain() throws Exception {
		// The gateway starts before anything else, so both screens below run while it is up.
		HttpServer gateway = Host.startFailingGateway();
		CollectionFaceActivity pai = open(type("pai"), 2);
		Button start = pai.findViewById(R.id.start_collection);
		start.performClick();
		// Collection under the gateway ends on the button's retry text.
		Host.waitFor(() -> "重新采集".contentEquals(start.getText()));

		CollectionFaceActivity out = open(type("out").putExtra("trainTimeStart", "0"), 1);
		int toasts = ShadowToast.shownToastCount();
		out.findViewById(R.id.start_collection).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The screen's camera is read by reflection; it must still be previewing, so the sign-out
		// photo can be taken again.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(out, "camera")).isPreviewing());
		gateway.stop(0);
	}

	@Test
	public void aCameraThatRefusesItsSettingsIsReleased() {
		// Written before the screen opens, so the screen reads it during setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PHOTO_MODE", "2").commit();
		Host.PictureCamera.refuses = true;
		open(type("pai"), 1);
		// refuses is static, so it is reset at once to keep it from reaching later opens or tests.
		Host.PictureCamera.refuses = false;
		assertTrue(shadowOf(Host.PictureCamera.refused).isReleased());
	}

	@Test
	public void anEmptyTypeShowsItsDialog() {
		// With no "type" extra the screen shows its dialog, and no sign record reaches the
		// platform.
		open(new Intent(), 1);
		assertEquals("异常进入，请退出重新打开！", dialogTitle());
		assertTrue(platform.records("sign/theorySignInOut").isEmpty());
	}
}

/*
 * Robolectric tests of Classroom1Activity against a local TrainingPlatform rooted in a temporary
 * folder. setUp registers face seed 1 under Host.ICARD, makes a user with that card the current
 * user, and opens the classroom with course extras. Each test then steps the main looper and feeds
 * camera frames through lookWhenAsked, and waits on the records the platform keeps per endpoint,
 * such as "sign/theorySignInOut" or "trainperiod/appStuTheoryTrain". tearDown turns the engines
 * off, releases the front camera and stops the platform.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.QuareTo.integrate.bean.User;
import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.utils.MediaUtil;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import io.dcloud.H55F5A7E4.R;
import platform.TrainingPlatform;

/**
 * Host.JpegEncoder is installed as a shadow for every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JpegEncoder.class)
public class Classroom1ActivityTest {
	/**
	 * JUnit makes a new folder for each test, and it is passed to the platform as its root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TrainingPlatform platform;
	private ActivityController<Classroom1Activity> screen;
	private Classroom1Activity classroom;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform(folder.getRoot());
		FaceImages.addFrontCamera();
		FaceImages.activateEngines(true);
		// Only seed 1 is registered, so face(1) is the student and any other seed is a stranger.
		FaceImages.register(Host.ICARD, 1);
		User user = new User();
		user.setIcard(Host.ICARD);
		StaticUserManager.setUser(user);
		// the device plays the spoken prompt, 0.4 s long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		Intent intent = new Intent().putExtra("URL", "http://platform.example/services/course/1.html")
				.putExtra("subjects", "1").putExtra("timingHours", "360000000")
				.putExtra("areaCodeTown", "411381").putExtra("areaCodeCity", "411300")
				.putExtra("areaCodeProvince", "410000").putExtra("schoolInscode", "5661668215123216");
		// setup() runs the activity through create, start and resume, so the first dialog the
		// tests read with getLatestDialog is already showing.
		screen = Robolectric.buildActivity(Classroom1Activity.class, intent).setup();
		classroom = screen.get();
	}

	@After
	public void tearDown() {
		FaceImages.activateEngines(false);
		FaceImages.releaseCamera();
		platform.stop();
	}

	/** The face drawn from {@code seed} looks at the camera if the face panel asks for it; true if it did. */
	private boolean lookWhenAsked(int seed) {
		// A frame is fed only while the face panel is visible; otherwise nothing happens and false
		// comes back, so the loops can call this on every tick.
		if (classroom.findViewById(R.id.relaface).getVisibility() == View.VISIBLE) {
			FaceImages.show(FaceImages.nv21(FaceImages.face(seed)));
			// Runs what handling the frame posted to the main thread before the caller checks the
			// outcome.
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	/**
	 * Face 1 at sign-in gives one record of type "1"; the loop below simulates training until the
	 * first score arrives; the right button then signs out with type "2" and a second score.
	 */
	@Test
	public void signInTrainAndSignOutByFace() throws Exception {
		AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请先进行签到", shadowOf(signIn).getTitle().toString());
		signIn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lookWhenAsked(1);
		Host.waitFor(() -> platform.records("sign/theorySignInOut").size() == 1);
		assertEquals("1", platform.records("sign/theorySignInOut").get(0).getString("signInOutType"));

		// a minute of training: a face check and training photo at 50 s, the score at 60 s
		for (int second = 0; second < 62 && platform.records("trainperiod/appStuTheoryTrain").isEmpty(); second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			lookWhenAsked(1);
			Thread.sleep(20);
		}
		// waitFor is needed because the upload may land after the loop has ended.
		Host.waitFor(() -> platform.records("trainperiod/appStuTheoryTrain").size() == 1);
		assertEquals(1, platform.records("trainphototemp/trainPhotoTemp").size());

		classroom.findViewById(R.id.right_btn).performClick();
		lookWhenAsked(1);
		Host.waitFor(classroom::isFinishing);
		List<JSONObject> signs = platform.records("sign/theorySignInOut");
		// Index 0 is the sign-in, index 1 the sign-out.
		assertEquals("2", signs.get(1).getString("signInOutType"));
		List<JSONObject> scores = platform.records("trainperiod/appStuTheoryTrain");
		assertEquals(2, scores.size());
		// The second score must point at the sign-out record through outphotoid.
		assertEquals(signs.get(1).getString("id"), scores.get(1).getString("outphotoid"));
		assertEquals(121, platform.student(Host.ICARD).getIntValue("duration"));
		assertEquals(16, platform.student(Host.ICARD).getIntValue("todayTotalTime"));
	}

	/**
	 * Face 2 at sign-in is refused and the sign-in dialog comes back; face 1 then succeeds, and at
	 * the 50 s check a stranger is shown once before the student.
	 */
	@Test
	public void aFaceNotRecognisedIsAskedForAgainAtSignInAndInTraining() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lookWhenAsked(2);
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请先进行签到", shadowOf(refused).getTitle().toString());
		refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// True proves the face panel opened again after the refused attempt.
		assertTrue(lookWhenAsked(1));
		Host.waitFor(() -> platform.records("sign/theorySignInOut").size() == 1);

		// a stranger at the 50 s check: the check asks again and training resumes with the student's face
		int seed = 2;
		// 70 passes leave room for the extra request the refused check causes.
		for (int second = 0; second < 70 && platform.records("trainperiod/appStuTheoryTrain").isEmpty(); second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// After the first frame is fed, seed becomes 1, so only the first request sees the
			// stranger and every later one sees the student.
			if (lookWhenAsked(seed)) {
				seed = 1;
			}
			Thread.sleep(20);
		}
		Host.waitFor(() -> platform.records("trainperiod/appStuTheoryTrain").size() == 1);
		assertEquals(1, platform.records("trainphototemp/trainPhotoTemp").size());
	}

	@Test
	public void aSignOutWithNoAnswerIsNoSuccess() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lookWhenAsked(1);
		Host.waitFor(() -> platform.records("sign/theorySignInOut").size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The gateway starts only after sign-in has been recorded, so just the sign-out runs while
		// it is up.
		HttpServer gateway = Host.startFailingGateway();
		// The count is taken before the click so the wait below counts only the two toasts of the
		// sign-out.
		int toasts = ShadowToast.shownToastCount();
		classroom.findViewById(R.id.right_btn).performClick();
		lookWhenAsked(1);
		// "识别通过", then the sign-out photo's reply
		Host.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		// The latest toast is the sign-out photo's reply, which must not be the success text.
		assertNotEquals("上传成功！", ShadowToast.getTextOfLatestToast());
		gateway.stop(0);
	}

	@Test
	public void theClassroomReleasesItsPlayersAndCamera() {
		// The player for the prompt is taken first; playing the same sound again must leave it in
		// the END state.
		MediaPlayer last = MediaUtil.getPlayer(classroom, R.raw.lookface);
		MediaUtil.startPlayAudio(classroom, R.raw.lookface, null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
		screen.destroy();
		// Destroying the screen must release the front camera.
		assertTrue(AndroidCamera.getFront().isRelease());
	}

	@Test
	public void theCoursePageCallsTheJsObject() throws Exception {
		// The course WebView's "jzjObj" interface is called the way the page's script would, and
		// each reply is checked as text.
		Object jzjObj = shadowOf((WebView) classroom.findViewById(R.id.web_show_wv)).getJavascriptInterface("jzjObj");
		assertEquals("{'flag':'1','msg':'开始培训'}", call(jzjObj, "TrainStart", "1-2"));
		assertEquals("{'flag':'1','msg':'结束培训'}", call(jzjObj, "TrainPause", "", ""));
		assertEquals("{'flag':'1','msg':'正常'}", call(jzjObj, "TrainHeart", ""));
	}

	private static Object call(Object target, String name, String... args) throws Exception {
		// One String parameter per argument, so getMethod finds the overload by its number of
		// arguments.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = target.getClass().getMethod(name, types);
		// Lets invoke work even when the declaring class is not public.
		method.setAccessible(true);
		return method.invoke(target, (Object[]) args);
	}
}

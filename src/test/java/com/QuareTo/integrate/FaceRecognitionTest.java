package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.camera.ArcFace;
import com.QuareTo.integrate.camera.FaceRecognizer;
import com.QuareTo.integrate.camera.MultiFaceRecognizer;
import com.QuareTo.integrate.camera.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {
	private static final String ICARD = "410100199001011234";
	private final List<String> events = new ArrayList<String>();

	private final FaceRecognizer.RecognizeListener listener = new FaceRecognizer.RecognizeListener() {
		@Override
		public boolean onRecognizeSuccess(UserInfo info) {
			events.add("success " + info.name);
			return true;
		}

		@Override
		public boolean onRecognizeFailure(String cause, Bitmap bitmap) {
			events.add("failure");
			return true;
		}
	};

	@Before
	public void setUp() {
		FaceImages.addFrontCamera();
		FaceImages.activateEngines(true);
		FaceImages.register(ICARD, 1);
	}

	@After
	public void tearDown() {
		FaceImages.activateEngines(false);
		FaceImages.releaseCamera();
	}

	private MultiFaceRecognizer recognizer() {
		ArcFace.init();
		MultiFaceRecognizer recognizer = new MultiFaceRecognizer(RuntimeEnvironment.getApplication(), AndroidCamera.front());
		recognizer.setFaceListener(listener);
		recognizer.recognizeFace();
		return recognizer;
	}

	@Test
	public void theRegisteredFaceIsRecognisedAndAnotherIsNot() {
		recognizer();
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		FaceImages.show(FaceImages.nv21(FaceImages.face(2)));
		assertEquals(List.of("success " + ICARD, "failure"), events);
	}

	@Test
	public void aRefusedEngineRecognisesNothing() {
		FaceImages.activateEngines(false);
		recognizer();
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		assertEquals(List.of(), events);
	}

	@Test
	public void doFaceScreenRecognisesTheRegisteredFace() {
		RecordingDoFace activity = Robolectric.buildActivity(RecordingDoFace.class).setup().get();
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		assertEquals(ICARD, activity.recognised);
	}

	@Test
	public void doFaceScreenShowsAnErrorWhenNoCameraOpens() {
		FaceImages.releaseCamera();
		Robolectric.buildActivity(DoFaceActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("摄像头打开失败,清退出程序后重试", shadowOf(dialog).getTitle().toString());
	}

	/** The face screen as the host opens it, noting what it recognises. */
	public static class RecordingDoFace extends DoFaceActivity {
		String recognised;

		@Override
		public boolean onRecognizeSuccess(UserInfo userInfo) {
			recognised = userInfo.name;
			return super.onRecognizeSuccess(userInfo);
		}
	}
}

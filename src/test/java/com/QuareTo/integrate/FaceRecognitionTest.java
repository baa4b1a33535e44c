/*
 * Drives face recognition end to end under Robolectric. setUp gives the device a front camera,
 * turns the engines on and registers face 1 under ICARD. Each test then feeds NV21 frames through
 * FaceImages.show and checks what the recognizer, the camera wrapper or the face screen does with
 * them. Recognition results reach the events list through the one listener, so their order is the
 * order the frames were judged. tearDown turns the engines off and releases the camera, so the
 * next test opens it afresh.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.camera.ArcFace;
import com.QuareTo.integrate.camera.FaceDB;
import com.QuareTo.integrate.camera.FaceRecognizer;
import com.QuareTo.integrate.camera.MultiFaceRecognizer;
import com.QuareTo.integrate.camera.UserInfo;
import com.QuareTo.integrate.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {
	/**
	 * The id setUp registers face 1 under; a success reports it as the user's name.
	 */
	private static final String ICARD = "410100199001011234";
	/**
	 * Filled by the listener as results arrive; JUnit builds a new instance for each test, so it
	 * starts empty every time.
	 */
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

	/**
	 * ArcFace.init runs before the recognizer is built, and the listener is set before
	 * recognizeFace starts, so frames shown afterwards report into events.
	 */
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
		// Face 1 matches the registration and gives a success named by ICARD; face 2 matches
		// nobody and gives one failure.
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		FaceImages.show(FaceImages.nv21(FaceImages.face(2)));
		assertEquals(List.of("success " + ICARD, "failure"), events);
	}

	@Test
	public void aUserAddedWithItsFeatureIsRecognised() {
		UserInfo user = new UserInfo();
		user.name = "added";
		// Takes the feature of the first face of the first entry setUp registered and encodes it
		// as the new user's featureUrl.
		user.featureUrl = StringUtils.encode(StaticUserManager.mRegisterFace.get(0).mFaceList.get(0).getFeatureData());
		// Emptying the registrations before the recognizer is built leaves the added user as the
		// only match, so the success must be named "added".
		StaticUserManager.mRegisterFace = new ArrayList<FaceDB.FaceRegist>();
		recognizer().addUsers(user);
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		assertEquals(List.of("success added"), events);
	}

	@Test
	public void behindOpensAndKeepsTheRearCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		AndroidCamera rear = AndroidCamera.behind();
		// info is reused to read the facing of whichever id was opened last, which must be 0, the
		// back one.
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, info.facing);
		// getBehind hands back the same instance, so the wrapper keeps the rear camera; exit
		// closes it at the end.
		assertSame(rear, AndroidCamera.getBehind());
		rear.exit(null);
	}

	@Test
	public void photosHaveThePreviewSizeTheCameraOffers() {
		// Opening and releasing camera 0 sets the preview sizes it offers before
		// AndroidCamera.front() opens a camera; a 640x360 frame must then give a photo 360 high.
		Camera device = Camera.open(0);
		device.getParameters().set("preview-size-values", "320x240,640x360");
		device.release();
		List<Bitmap> photos = new ArrayList<Bitmap>();
		AndroidCamera.front().takePhoto(photos::add);
		FaceImages.show(FaceImages.nv21(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
		assertEquals(360, photos.get(0).getHeight());
	}

	@Test
	public void exitStopsTheFrameWorker() throws Exception {
		AndroidCamera camera = AndroidCamera.front();
		camera.setFrameDataListener(0, (data, size) -> { });
		// Setting a frame listener started a worker thread, read from the frameHandler field
		// before exit.
		Thread worker = ReflectionHelpers.getField(camera, "frameHandler");
		camera.exit(null);
		// The wait is bounded at 2 seconds, so a worker that never stops fails the assertion
		// instead of hanging the run.
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void aSurfaceThatExistsAlreadyShowsThePreview() {
		// A surface that reports itself valid, behind a holder that returns it, exists before
		// startPreview, so no surfaceCreated callback comes to wait for.
		Surface surface = new Surface(new SurfaceTexture(0)) {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		AndroidCamera.front().startPreview(new SurfaceView(RuntimeEnvironment.getApplication()) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		});
		// mCamera is the device the front wrapper opened; its shadow shows whether preview started
		// and on which holder.
		Camera camera = ReflectionHelpers.getField(AndroidCamera.getFront(), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
	}

	@Test
	@Config(shadows = RefusingDisplayCamera.class)
	public void aSurfaceTheCameraRefusesStillLeavesThePreviewRunning() {
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		AndroidCamera.front().startPreview(view);
		// surfaceChanged makes the wrapper bind the display, which RefusingDisplayCamera fails
		// with an IOException; the preview must keep running.
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Camera camera = ReflectionHelpers.getField(AndroidCamera.getFront(), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
	}

	/** A camera whose display cannot be bound to the surface, as with a surface gone invalid. */
	@Implements(Camera.class)
	public static class RefusingDisplayCamera extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			if (holder != null) {
				// The real method declares IOException but this shadow does not, so raise throws
				// it unchecked; a null holder passes without error.
				FaceRecognitionTest.<RuntimeException>raise(new IOException("surface gone"));
			}
		}
	}

	/**
	 * The cast to E is erased and never checked, and the caller picks RuntimeException for E, so
	 * any Throwable leaves without a throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void raise(Throwable e) throws E {
		throw (E) e;
	}

	@Test
	public void aRefusedEngineRecognisesNothing() {
		// With the engines off before the recognizer is built, a frame yields neither a success
		// nor a failure.
		FaceImages.activateEngines(false);
		recognizer();
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		assertEquals(List.of(), events);
	}

	@Test
	public void doFaceScreenRecognisesTheRegisteredFace() {
		ActivityController<RecordingDoFace> screen = Robolectric.buildActivity(RecordingDoFace.class).setup();
		FaceImages.show(FaceImages.nv21(FaceImages.face(1)));
		assertEquals(ICARD, screen.get().recognised);
		screen.destroy();
		// Destroying the screen releases the front camera.
		assertTrue(AndroidCamera.getFront().isRelease());
	}

	@Test
	public void doFaceScreenShowsAnErrorWhenNoCameraOpens() {
		// With the camera released before the screen opens, opening it fails and the screen shows
		// its error dialog with that fixed message.
		FaceImages.releaseCamera();
		Robolectric.buildActivity(DoFaceActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("摄像头打开失败,清退出程序后重试", shadowOf(dialog).getMessage().toString());
	}

	/** The face screen as the host opens it, noting what it recognises. */
	public static class RecordingDoFace extends DoFaceActivity {
		String recognised;

		@Override
		public boolean onRecognizeSuccess(UserInfo userInfo) {
			recognised = userInfo.name;
			// Records the name, then lets the screen's own handling run.
			return super.onRecognizeSuccess(userInfo);
		}
	}
}

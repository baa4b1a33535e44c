package com.QuareTo.integrate;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.camera.ArcFace;
import com.QuareTo.integrate.camera.FaceDB;
import com.arcsoft.facedetection.AFD_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.arcsoft.facedetection.AFD_FSDKEngine;
import com.arcsoft.facerecognition.AFR_FSDKEngine;
import com.guo.android_extend.image.ImageConverter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Test pictures of a "face" (a block pattern on a light background), and the device's part. */
public class FaceImages {
	/**
	 * Frame size for face(), nv21() and every engine call in register(). The engines are given
	 * these constants, not the bitmap's own size.
	 */
	public static final int WIDTH = 640, HEIGHT = 480;

	/** The face drawn from {@code seed}: the same seed is the same person. */
	public static Bitmap face(int seed) {
		int[] pixels = new int[WIDTH * HEIGHT];
		// Opaque light grey background, brighter than every block, so only the block pattern
		// differs between faces.
		java.util.Arrays.fill(pixels, 0xffc8c8c8);
		// A seeded Random gives the same 12x12 grid of grey levels for the same seed, so face(1)
		// always matches the face registered from seed 1.
		Random random = new Random(seed);
		int[][] blocks = new int[12][12];
		for (int[] row : blocks) {
			for (int i = 0; i < row.length; i++) {
				// Grey levels run from 20 to 119, all darker than the background's 0xc8.
				row[i] = 20 + random.nextInt(100);
			}
		}
		for (int y = 120; y < 360; y++) {
			for (int x = 220; x < 420; x++) {
				// The 200x240 area at (220,120) maps onto the grid. Rows are 20 px each, and
				// columns scale by 12/200, e.g. x=419 gives 199*12/200 = 11, the last column.
				int v = blocks[(y - 120) / 20][(x - 220) * 12 / 200];
				// Shifts bind tighter than |, so this is the opaque grey (v, v, v).
				pixels[y * WIDTH + x] = 0xff000000 | v << 16 | v << 8 | v;
			}
		}
		return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}

	public static byte[] nv21(Bitmap bitmap) {
		// NV21 is a full-size luma plane plus chroma at half size, e.g. 640x480 needs 460800
		// bytes.
		byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
		ImageConverter converter = new ImageConverter();
		converter.initial(bitmap.getWidth(), bitmap.getHeight(), AFD_FSDKEngine.CP_PAF_NV21);
		converter.convert(bitmap, data);
		return data;
	}

	public static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The test's own call that stands for a real licence; the shared engines start uninitialised, as in a new process. */
	public static void activateEngines(boolean activated) {
		AFD_FSDKEngine.setActivated(activated);
		AFR_FSDKEngine.setActivated(activated);
		// Also releases the shared engines, so the next ArcFace.init() starts from the new
		// activation state.
		ArcFace.release();
	}

	/** Registers the face drawn from {@code seed} under {@code name}, as the remote home does. */
	public static void register(String name, int seed) {
		byte[] nv21 = nv21(face(seed));
		AFD_FSDKEngine fd = new AFD_FSDKEngine();
		fd.AFD_FSDK_InitialFaceEngine("", "", 0, 16, 1);
		List<AFD_FSDKFace> faces = new ArrayList<AFD_FSDKFace>();
		fd.AFD_FSDK_StillImageFaceDetection(nv21, WIDTH, HEIGHT, AFD_FSDKEngine.CP_PAF_NV21, faces);
		AFR_FSDKEngine fr = new AFR_FSDKEngine();
		fr.AFR_FSDK_InitialEngine("", "");
		AFR_FSDKFace feature = new AFR_FSDKFace();
		// faces.get(0) throws if detection found nothing, so the drawn face must stay detectable.
		fr.AFR_FSDK_ExtractFRFeature(nv21, WIDTH, HEIGHT, 0, faces.get(0).getRect(), 0, feature);
		FaceDB db = new FaceDB(RuntimeEnvironment.getApplication().getCacheDir() + "/faces");
		db.addFace(name, feature);
		// Recognisers read StaticUserManager.mRegisterFace, so the person only counts as
		// registered once this list is handed over.
		StaticUserManager.mRegisterFace = db.mRegister;
	}

	/** A front camera on the device, and its mounted storage. */
	public static void addFrontCamera() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The camera sees {@code frame}: one preview frame of the plug-in's front camera. */
	public static void show(byte[] frame) {
		// Reads AndroidCamera's private field by name. The front camera must already be open, or
		// getFront() is null.
		Camera camera = ReflectionHelpers.getField(AndroidCamera.getFront(), "mCamera");
		org.robolectric.Shadows.shadowOf(camera).invokePreviewCallback(frame);
	}

	public static void releaseCamera() {
		if (AndroidCamera.getFront() != null) {
			AndroidCamera.getFront().exit(null);
		}
		// Clears the camera infos, so the next test only sees the cameras it adds itself.
		ShadowCamera.clearCameraInfo();
	}
}

package com.QuareTo.integrate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;

import com.QuareTo.integrate.utils.BitmapUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import platform.TrainingPlatform;

/** The host's and the device's parts that Robolectric lacks, and the training platform stand-in. */
public class Host {
	/**
	 * The only student in students.json, the same icard that FaceRecognitionTest uses.
	 */
	public static final String ICARD = "410100199001011234";

	/** Starts the platform with one student whose face is {@code FaceImages.face(1)}; runs reach it through the proxy. */
	public static TrainingPlatform startPlatform(File folder) throws Exception {
		folder.mkdirs();
		// The student's photo is face(1) as JPEG, so the face the plug-in downloads and registers
		// matches face(1).
		Files.write(new File(folder, "face.jpg").toPath(), FaceImages.jpeg(FaceImages.face(1)));
		File data = new File(folder, "students.json");
		// RemoteGaoDaActivityTest checks duration and todayTotalTime as minutes, and checks that
		// timingHours, areaCodeTown and schoolInscode are passed on to the classroom.
		Files.write(data.toPath(), ("{\"students\":[{\"idcard\":\"" + ICARD + "\",\"subject\":\"1\",\"regulateValidStatus\":1,"
				+ "\"trainStatus\":0,\"duration\":120,\"todayTotalTime\":15,\"timingHours\":\"14400000\",\"photo\":\"face.jpg\","
				+ "\"areaCodeProvince\":\"410000\",\"areaCodeCity\":\"411300\",\"areaCodeTown\":\"411381\","
				+ "\"schoolInscode\":\"5661668215123216\"}]}").getBytes(StandardCharsets.UTF_8));
		TrainingPlatform platform = new TrainingPlatform(data);
		// These proxy properties are JVM-wide and are not reset here. They affect plain HTTP only.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
		return platform;
	}

	/** A gateway before the platform that answers every request with 502 and no body; runs reach it through the proxy. */
	public static HttpServer startFailingGateway() throws IOException {
		// Port 0 picks any free port.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", exchange -> {
			// The request body is read before the reply, so the client's upload completes.
			exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the 502 with no body.
			exchange.sendResponseHeaders(502, -1);
			exchange.close();
		});
		gateway.start();
		// Only the port changes; the proxy host stays the one startPlatform set.
		System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
		return gateway;
	}

	/** Runs the main looper until {@code done} holds, while the plug-in's network threads answer. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds with 50 ms sleeps, about 15 s, while the network threads run.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs what the final answer posted before the condition is checked.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The device's JPEG encoder for camera frames, which Robolectric does not implement. */
	@Implements(YuvImage.class)
	public static class JpegEncoder {
		@RealObject
		private YuvImage yuv;

		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
			// The rectangle is ignored, and the whole frame is encoded.
			Bitmap bitmap = BitmapUtils.getBitmap(yuv.getYuvData(), yuv.getWidth(), yuv.getHeight(), yuv.getYuvFormat());
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	/** A camera whose pictures show {@link #scene}: ShadowCamera alone hands back an empty JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		public static Bitmap scene;
		/** Set, the camera refuses its parameters as a device does with ones it lacks; {@link #refused} is that camera. */
		public static boolean refuses;
		public static Camera refused;

		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Set scene before a picture is taken. Only the JPEG callback is called, never the
			// shutter or raw callbacks.
			jpeg.onPictureTaken(FaceImages.jpeg(scene), camera);
		}

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			if (refuses) {
				// Records which camera refused, so a test can inspect it.
				refused = camera;
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}
	}
}

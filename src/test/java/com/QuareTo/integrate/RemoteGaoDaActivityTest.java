/*
 * Runs the remote classroom home screen against the training platform server that
 * Host.startPlatform serves from a temporary folder with one student, with the front camera and
 * face engines on. Tests open the screen with subjects, icard and uid extras and wait on the main
 * looper for network answers. One test instead checks HttpUtil's photo download against a raw
 * socket.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.QuareTo.integrate.utils.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import io.dcloud.H55F5A7E4.R;
import platform.TrainingPlatform;

@RunWith(RobolectricTestRunner.class)
public class RemoteGaoDaActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TrainingPlatform platform;
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform(folder.getRoot());
		FaceImages.addFrontCamera();
		FaceImages.activateEngines(true);
		// car_jb refuses from 23:00 to 01:00: run at noon wherever the machine is
		zone = TimeZone.getDefault();
		// The offset is 12 minus the UTC hour, so local time reads noon: at 15:00 UTC the offset
		// is -3 and local time 12:00; offsets span +12 to -11, all valid.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
	}

	@After
	public void tearDown() {
		// Restores the zone saved in setUp, since the default is shared by every later test in the
		// run.
		TimeZone.setDefault(zone);
		FaceImages.activateEngines(false);
		FaceImages.releaseCamera();
		platform.stop();
	}

	private RemoteGaoDaActivity open(String icard) {
		Intent intent = new Intent().putExtra("subjects", "1").putExtra("icard", icard).putExtra("uid", "7");
		return Robolectric.buildActivity(RemoteGaoDaActivity.class, intent).setup().get();
	}

	private static String text(RemoteGaoDaActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStudentRegistersTheFaceAndOpensTheClassroom() throws Exception {
		// Clearing first makes the wait below end only on the registration this screen makes.
		StaticUserManager.mRegisterFace.clear();
		RemoteGaoDaActivity activity = open(Host.ICARD);
		Host.waitFor(() -> !StaticUserManager.mRegisterFace.isEmpty());
		assertEquals("科一课堂", text(activity, R.id.title_tv));
		assertEquals("审核状态: 通过", text(activity, R.id.remote_stu_name));
		assertEquals("培训状态: 未通过", text(activity, R.id.remote_stu_type));
		// The 120 and 15 minutes come from the duration and todayTotalTime that startPlatform
		// wrote.
		assertEquals("有效时长: 120分钟", text(activity, R.id.remote_count_hours));
		assertEquals("今日时长: 15分钟", text(activity, R.id.remote_today_hours));
		assertEquals(Host.ICARD, StaticUserManager.mRegisterFace.get(0).mName);
		// Registration also leaves a feature file named by the icard in the folder
		// FileUtils.getFileUrlPath gives.
		assertTrue(new File(com.QuareTo.integrate.utils.FileUtils.getFileUrlPath(activity), Host.ICARD + ".data").isFile());

		// car_jb starts the classroom and finishes this screen; the extras carry the student's
		// record from startPlatform.
		activity.car_jb(null);
		Host.waitFor(activity::isFinishing);
		Intent classroom = shadowOf(activity).getNextStartedActivity();
		assertEquals(Classroom1Activity.class.getName(), classroom.getComponent().getClassName());
		assertEquals("http://platform.example/services/course/1.html", classroom.getStringExtra("URL"));
		assertEquals("411381", classroom.getStringExtra("areaCodeTown"));
		assertEquals("5661668215123216", classroom.getStringExtra("schoolInscode"));
		assertEquals("14400000", classroom.getStringExtra("timingHours"));
	}

	@Test
	public void aPhotoDownloadThatStopsMidwayEnds() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The slot starts as an empty array, not null, so the null checked below must come
			// from getBytesFromUrl.
			byte[][] photo = { new byte[0] };
			Thread download = new Thread(() -> photo[0] = HttpUtil.getBytesFromUrl("http://127.0.0.1:" + server.getLocalPort() + "/face.jpg", null, 1000));
			download.start();
			try (Socket client = server.accept()) {
				// The header promises 1000 bytes but only 4 are sent, and the socket stays open
				// until after the checks, so the download must end on its own side without
				// reaching end of stream.
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nhalf".getBytes(StandardCharsets.US_ASCII));
				download.join(5000);
				assertFalse(download.isAlive());
				assertNull(photo[0]);
			}
		}
	}

	@Test
	public void anUnknownStudentSeesThePlatformsMessage() throws Exception {
		open("410100199912319999");
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The dialog title carries the unknown icard.
		assertEquals("学员不存在: 410100199912319999", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}

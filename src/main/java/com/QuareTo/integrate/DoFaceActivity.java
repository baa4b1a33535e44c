/*
 * Shows a front-camera preview and runs face recognition on it. ArcFace is initialised first, and
 * the preview is started in the layout's surface view. Only a successful preview creates a
 * MultiFaceRecognizer on the same front camera, with this activity as its listener. If the preview
 * fails, an error dialog is shown and no recognizer exists. Both recognition callbacks return
 * false and do nothing else.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;

import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.camera.ArcFace;
import com.QuareTo.integrate.camera.FaceRecognizer;
import com.QuareTo.integrate.camera.MultiFaceRecognizer;
import com.QuareTo.integrate.camera.UserInfo;
import com.QuareTo.integrate.utils.ViewUtils;

import io.dcloud.H55F5A7E4.R;

public class DoFaceActivity extends Activity implements FaceRecognizer.RecognizeListener {

	private MultiFaceRecognizer faceRecognizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doface);

		SurfaceView previewView = (SurfaceView) findViewById(R.id.surfaceView);

		// Initialised before the camera and the recognizer start using it.
		ArcFace.init();

		boolean result = AndroidCamera.front().startPreview(previewView);
		if (result) {
			startFace();
		} else {
			showErrorDialog("摄像头打开失败,清退出程序后重试");
		}
	}

	private void startFace() {

		faceRecognizer = new MultiFaceRecognizer(this, AndroidCamera.front());
		faceRecognizer.setFaceListener(this);
		faceRecognizer.recognizeFace();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is still null when the preview failed and startFace never ran.
		if (faceRecognizer != null) {
			faceRecognizer.exit();
		}
		// The front camera is released even when recognition never started.
		AndroidCamera.getFront().exit(null);
	}

	protected void showErrorDialog(CharSequence message) {
		ViewUtils.showErrorDialog(this, message);
	}

	@Override
	public boolean onRecognizeSuccess(UserInfo userInfo) {
		return false;
	}

	@Override
	public boolean onRecognizeFailure(String message, Bitmap photo) {
		return false;
	}
	
}

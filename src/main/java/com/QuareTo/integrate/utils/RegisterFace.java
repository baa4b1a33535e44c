/*
 * Registers the logged-in student's face from a photo URL on a new thread. The photo is downloaded
 * and decoded, cropped to even dimensions and converted to NV21. The ArcSoft detection engine
 * finds the faces, and the recognition engine extracts the features of the first one. Each
 * outcome, success or any kind of failure, is posted to EventBus as a MessageEvent named by the
 * student's icard; only the success event carries the extracted feature.
 */
package com.QuareTo.integrate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.QuareTo.integrate.Constants;
import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.StaticUserManager;
import com.QuareTo.integrate.bean.MessageEvent;
import com.QuareTo.integrate.bean.User;
import com.QuareTo.integrate.camera.ArcFace;
import com.arcsoft.facedetection.AFD_FSDKEngine;
import com.arcsoft.facedetection.AFD_FSDKError;
import com.arcsoft.facedetection.AFD_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKEngine;
import com.arcsoft.facerecognition.AFR_FSDKError;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.guo.android_extend.image.ImageConverter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册学员人脸：下载照片，检测人脸并抽取特征，结果以 MessageEvent 经 EventBus 发出
 */
public class RegisterFace {
	private static final String TAG = "RegisterFace";
	private Handler mHandler;

	public RegisterFace(Handler handler) {
		mHandler = handler;
	}

	public void SaveFace(final Context context, final String photoUrl) {
		User user = StaticUserManager.getUser(context);
		// The name is read on the calling thread before the worker starts; with no user it is
		// empty, and events still carry it.
		final String name = user == null ? "" : user.getIcard();
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = ImageUtil.getBitmap(HttpUtil.getBytesFromUrl(photoUrl));
				if (bitmap == null) {
					MyLog.e(TAG, "照片下载失败:" + photoUrl);
					EventBus.getDefault().post(new MessageEvent(name, Constants.MSG_EVENT_NO_FACE, null));
					return;
				}
				EventBus.getDefault().post(register(name, bitmap));
			}
		}.start();
	}

	private MessageEvent register(String name, Bitmap bitmap) {
		// NV21 needs even width and height, so an odd edge loses one pixel; for example 641x481
		// becomes 640x480.
		int width = bitmap.getWidth() & ~1, height = bitmap.getHeight() & ~1;
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		}
		// NV21 holds one Y byte per pixel plus one V,U pair for each 2x2 block, so 640x480 needs
		// 307200 + 153600 = 460800 bytes.
		byte[] data = new byte[width * height * 3 / 2];
		ImageConverter convert = new ImageConverter();
		convert.initial(width, height, AFD_FSDKEngine.CP_PAF_NV21);
		convert.convert(bitmap, data);
		convert.destroy();

		AFD_FSDKEngine fdEngine = new AFD_FSDKEngine();
		AFD_FSDKError fdError = fdEngine.AFD_FSDK_InitialFaceEngine(ArcFace.appid, ArcFace.fd_key, AFD_FSDKEngine.AFD_OPF_0_HIGHER_EXT, 16, 5);
		if (fdError.getCode() != AFD_FSDKError.MOK) {
			return new MessageEvent(name, Constants.MSG_EVENT_FD_ERROR, null);
		}
		List<AFD_FSDKFace> faces = new ArrayList<AFD_FSDKFace>();
		fdEngine.AFD_FSDK_StillImageFaceDetection(data, width, height, AFD_FSDKEngine.CP_PAF_NV21, faces);
		fdEngine.AFD_FSDK_UninitialFaceEngine();
		if (faces.isEmpty()) {
			return new MessageEvent(name, Constants.MSG_EVENT_NO_FACE, null);
		}

		AFR_FSDKEngine frEngine = new AFR_FSDKEngine();
		AFR_FSDKError frError = frEngine.AFR_FSDK_InitialEngine(ArcFace.appid, ArcFace.fr_key);
		if (frError.getCode() != AFR_FSDKError.MOK) {
			return new MessageEvent(name, Constants.MSG_EVENT_FR_ERROR, null);
		}
		AFR_FSDKFace face = new AFR_FSDKFace();
		// Only the first detected face is used; its rectangle and angle locate it in the same NV21
		// buffer for feature extraction.
		frError = frEngine.AFR_FSDK_ExtractFRFeature(data, width, height, AFD_FSDKEngine.CP_PAF_NV21,
				faces.get(0).getRect(), faces.get(0).getDegree(), face);
		frEngine.AFR_FSDK_UninitialEngine();
		if (frError.getCode() != AFR_FSDKError.MOK) {
			return new MessageEvent(name, Constants.MSG_EVENT_NO_FEATURE, null);
		}
		return new MessageEvent(name, Constants.MSG_EVENT_REG, face);
	}
}

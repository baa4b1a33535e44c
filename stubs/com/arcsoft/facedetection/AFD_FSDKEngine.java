/*
 * Stand-in for the ArcSoft face detection SDK (a device SDK with native code), a small working
 * replacement. Detection looks at the luma plane of an NV21 frame: the background is the mean
 * luma of the frame's border, and the face region is the bounding box of the pixels that stand
 * out from it. A blank or uniform frame holds no face.
 *
 * The SDK's init with an app id and key is its licence check. This stand-in has no licence
 * service and no key: init refuses whatever it is given, and a refused engine detects nothing.
 * Only a test's own call to setActivated(true) puts the engine in the activated state.
 */
package com.arcsoft.facedetection;

import android.graphics.Rect;

import java.util.List;

public class AFD_FSDKEngine {
	public static final int CP_PAF_NV21 = 0x802;
	public static final int AFD_OPF_0_HIGHER_EXT = 0x5;

	private static final int EDGE = 4;
	private static final int CONTRAST = 40;

	private static boolean sActivated = false;
	private boolean mInitialized = false;

	/** For tests only: the state a real licence would give. */
	public static void setActivated(boolean activated) {
		sActivated = activated;
	}

	public AFD_FSDKError AFD_FSDK_InitialFaceEngine(String appid, String key, int orientPriority, int scale, int maxFaceNumber) {
		mInitialized = sActivated;
		return new AFD_FSDKError(mInitialized ? AFD_FSDKError.MOK : AFD_FSDKError.MERR_NOT_ACTIVATED);
	}

	public AFD_FSDKError AFD_FSDK_GetVersion(AFD_FSDKVersion version) {
		version.mVersion = "stand-in 1.0";
		return new AFD_FSDKError(AFD_FSDKError.MOK);
	}

	public AFD_FSDKError AFD_FSDK_StillImageFaceDetection(byte[] data, int width, int height, int format, List<AFD_FSDKFace> result) {
		if (!mInitialized) {
			return new AFD_FSDKError(AFD_FSDKError.MERR_NOT_ACTIVATED);
		}
		if (data == null || width <= 2 * EDGE || height <= 2 * EDGE || data.length < width * height) {
			return new AFD_FSDKError(AFD_FSDKError.MERR_BAD_FRAME);
		}
		long sum = 0;
		int n = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (y < EDGE || y >= height - EDGE || x < EDGE || x >= width - EDGE) {
					sum += data[y * width + x] & 0xff;
					n++;
				}
			}
		}
		int background = (int) (sum / n);
		int left = width, top = height, right = -1, bottom = -1, count = 0;
		for (int y = EDGE; y < height - EDGE; y++) {
			for (int x = EDGE; x < width - EDGE; x++) {
				if (Math.abs((data[y * width + x] & 0xff) - background) > CONTRAST) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
					count++;
				}
			}
		}
		// A face must cover at least 2% of the frame and be at least 16 pixels each way.
		if (count * 50 >= width * height && right - left >= 16 && bottom - top >= 16) {
			result.add(new AFD_FSDKFace(new Rect(left, top, right + 1, bottom + 1), 0));
		}
		return new AFD_FSDKError(AFD_FSDKError.MOK);
	}

	public AFD_FSDKError AFD_FSDK_UninitialFaceEngine() {
		mInitialized = false;
		return new AFD_FSDKError(AFD_FSDKError.MOK);
	}
}

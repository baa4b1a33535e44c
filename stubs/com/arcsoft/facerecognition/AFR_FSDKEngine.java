/*
 * Stand-in for the ArcSoft face recognition SDK (a device SDK with native code), a small working
 * replacement. A feature is the face region of the NV21 luma plane averaged onto a 16x16 grid and
 * normalised (zero mean, unit spread), 256 bytes whatever the region's size. Two features are
 * matched by their correlation: the same face scores near 1, a different one far lower, and the
 * score never falls below 0.
 *
 * The SDK's init with an app id and key is its licence check. This stand-in has no licence
 * service and no key: init refuses whatever it is given, and a refused engine extracts and
 * matches nothing. Only a test's own call to setActivated(true) puts the engine in the activated
 * state.
 */
package com.arcsoft.facerecognition;

import android.graphics.Rect;

public class AFR_FSDKEngine {
	private static final int GRID = 16;

	private static boolean sActivated = false;
	private boolean mInitialized = false;

	/** For tests only: the state a real licence would give. */
	public static void setActivated(boolean activated) {
		sActivated = activated;
	}

	public AFR_FSDKError AFR_FSDK_InitialEngine(String appid, String key) {
		mInitialized = sActivated;
		return new AFR_FSDKError(mInitialized ? AFR_FSDKError.MOK : AFR_FSDKError.MERR_NOT_ACTIVATED);
	}

	public AFR_FSDKError AFR_FSDK_GetVersion(AFR_FSDKVersion version) {
		version.mVersion = "stand-in 1.0";
		return new AFR_FSDKError(AFR_FSDKError.MOK);
	}

	public AFR_FSDKError AFR_FSDK_ExtractFRFeature(byte[] data, int width, int height, int format, Rect face, int degree, AFR_FSDKFace feature) {
		if (!mInitialized) {
			return new AFR_FSDKError(AFR_FSDKError.MERR_NOT_ACTIVATED);
		}
		if (data == null || face == null || data.length < width * height || face.left < 0 || face.top < 0
				|| face.right > width || face.bottom > height || face.width() < GRID || face.height() < GRID) {
			return new AFR_FSDKError(AFR_FSDKError.MERR_NO_FEATURE);
		}
		double[] cells = new double[GRID * GRID];
		for (int gy = 0; gy < GRID; gy++) {
			for (int gx = 0; gx < GRID; gx++) {
				int x0 = face.left + face.width() * gx / GRID, x1 = face.left + face.width() * (gx + 1) / GRID;
				int y0 = face.top + face.height() * gy / GRID, y1 = face.top + face.height() * (gy + 1) / GRID;
				long sum = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						sum += data[y * width + x] & 0xff;
					}
				}
				cells[gy * GRID + gx] = (double) sum / ((x1 - x0) * (y1 - y0));
			}
		}
		double mean = 0, spread = 0;
		for (double c : cells) {
			mean += c / cells.length;
		}
		for (double c : cells) {
			spread += (c - mean) * (c - mean) / cells.length;
		}
		spread = Math.sqrt(spread);
		if (spread < 1) {
			return new AFR_FSDKError(AFR_FSDKError.MERR_NO_FEATURE);
		}
		byte[] out = new byte[cells.length];
		for (int i = 0; i < cells.length; i++) {
			out[i] = (byte) Math.max(-127, Math.min(127, Math.round((cells[i] - mean) / spread * 40)));
		}
		feature.mFeatureData = out;
		return new AFR_FSDKError(AFR_FSDKError.MOK);
	}

	public AFR_FSDKError AFR_FSDK_FacePairMatching(AFR_FSDKFace ref, AFR_FSDKFace input, AFR_FSDKMatching score) {
		score.mScore = 0;
		if (!mInitialized) {
			return new AFR_FSDKError(AFR_FSDKError.MERR_NOT_ACTIVATED);
		}
		if (ref == null || input == null || ref.mFeatureData == null || input.mFeatureData == null
				|| ref.mFeatureData.length != input.mFeatureData.length) {
			return new AFR_FSDKError(AFR_FSDKError.MERR_NO_FEATURE);
		}
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < ref.mFeatureData.length; i++) {
			double a = ref.mFeatureData[i], b = input.mFeatureData[i];
			ab += a * b;
			aa += a * a;
			bb += b * b;
		}
		score.mScore = aa == 0 || bb == 0 ? 0 : (float) Math.max(0, ab / Math.sqrt(aa * bb));
		return new AFR_FSDKError(AFR_FSDKError.MOK);
	}

	public AFR_FSDKError AFR_FSDK_UninitialEngine() {
		mInitialized = false;
		return new AFR_FSDKError(AFR_FSDKError.MOK);
	}
}

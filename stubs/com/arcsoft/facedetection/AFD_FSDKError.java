/*
 * Stand-in for the ArcSoft face detection SDK (a device SDK with native code): its error code.
 */
package com.arcsoft.facedetection;

public class AFD_FSDKError {
	public static final int MOK = 0;
	/** The engine was not activated: the SDK's licence check refused the app id and key. */
	public static final int MERR_NOT_ACTIVATED = 0x7001;
	public static final int MERR_BAD_FRAME = 0x7002;

	private int mCode;

	public AFD_FSDKError(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}

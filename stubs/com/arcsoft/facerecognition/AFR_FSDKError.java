/*
 * Stand-in for the ArcSoft face recognition SDK (a device SDK with native code): its error code.
 */
package com.arcsoft.facerecognition;

public class AFR_FSDKError {
	public static final int MOK = 0;
	/** The engine was not activated: the SDK's licence check refused the app id and key. */
	public static final int MERR_NOT_ACTIVATED = 0x7001;
	public static final int MERR_NO_FEATURE = 0x7003;

	private int mCode;

	public AFR_FSDKError(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}

/*
 * Stand-in for the ArcSoft face detection SDK: the engine's version, filled by GetVersion.
 */
package com.arcsoft.facedetection;

public class AFD_FSDKVersion {
	String mVersion = "";

	@Override
	public String toString() {
		return mVersion;
	}
}

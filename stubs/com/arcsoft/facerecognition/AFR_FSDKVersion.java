/*
 * Stand-in for the ArcSoft face recognition SDK: the engine's version, filled by GetVersion.
 */
package com.arcsoft.facerecognition;

public class AFR_FSDKVersion {
	String mVersion = "";

	@Override
	public String toString() {
		return mVersion;
	}
}

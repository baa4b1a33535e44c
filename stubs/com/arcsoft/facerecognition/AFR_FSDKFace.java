/*
 * Stand-in for the ArcSoft face recognition SDK: a face feature.
 */
package com.arcsoft.facerecognition;

public class AFR_FSDKFace {
	byte[] mFeatureData;

	public AFR_FSDKFace() {
	}

	public AFR_FSDKFace(byte[] featureData) {
		mFeatureData = featureData;
	}

	public byte[] getFeatureData() {
		return mFeatureData;
	}
}

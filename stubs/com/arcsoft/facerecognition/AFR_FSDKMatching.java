/*
 * Stand-in for the ArcSoft face recognition SDK: the score of one comparison, from 0 to 1.
 */
package com.arcsoft.facerecognition;

public class AFR_FSDKMatching {
	float mScore;

	public float getScore() {
		return mScore;
	}
}

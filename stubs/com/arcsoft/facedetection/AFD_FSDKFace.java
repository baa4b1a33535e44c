/*
 * Stand-in for the ArcSoft face detection SDK: one detected face, its region and its angle.
 */
package com.arcsoft.facedetection;

import android.graphics.Rect;

public class AFD_FSDKFace {
	private Rect mRect;
	private int mDegree;

	AFD_FSDKFace(Rect rect, int degree) {
		mRect = rect;
		mDegree = degree;
	}

	public Rect getRect() {
		return mRect;
	}

	public int getDegree() {
		return mDegree;
	}
}

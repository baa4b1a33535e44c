/*
 * Stand-in for android_extend's ImageConverter: converts an ARGB Bitmap into an NV21 frame
 * (a full luma plane, then interleaved V and U for each 2x2 block), with BT.601 coefficients.
 */
package com.guo.android_extend.image;

import android.graphics.Bitmap;

public class ImageConverter {
	private int mWidth;
	private int mHeight;

	public void initial(int width, int height, int format) {
		mWidth = width;
		mHeight = height;
	}

	public boolean convert(Bitmap bitmap, byte[] nv21) {
		if (bitmap == null || bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight
				|| nv21.length < mWidth * mHeight * 3 / 2) {
			return false;
		}
		int[] argb = new int[mWidth * mHeight];
		bitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
		int uv = mWidth * mHeight;
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int c = argb[y * mWidth + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				nv21[y * mWidth + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int i = uv + (y >> 1) * mWidth + x;
					if (i + 1 >= nv21.length) continue;
					nv21[i] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
					nv21[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
				}
			}
		}
		return true;
	}

	public void destroy() {
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}

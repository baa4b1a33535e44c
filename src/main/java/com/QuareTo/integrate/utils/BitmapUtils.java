/*
 * Converts an NV21 camera frame to an ARGB_8888 Bitmap in plain Java, one pixel at a time, with
 * the fixed-point BT.601 YUV-to-RGB formulas and each channel clamped to 0..255.
 */
package com.QuareTo.integrate.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

/**
 * 图片工具
 */
public class BitmapUtils {

	/**
	 * 将摄像头的一帧（NV21）转为 Bitmap，其他格式返回 null
	 */
	public static Bitmap getBitmap(byte[] data, int width, int height, int imageFormat) {
		if (data == null || imageFormat != ImageFormat.NV21 || data.length < width * height * 3 / 2) {
			return null;
		}
		int[] colors = new int[width * height];
		int frameSize = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each 2x2 block shares one V,U pair stored after the Y plane. For width 4 and
				// height 2 the frame size is 8, and pixel (3,1) reads index 8+0*4+2 = 10.
				int uv = frameSize + (y >> 1) * width + (x & ~1);
				int Y = Math.max(0, (data[y * width + x] & 0xff) - 16);
				int v = (data[uv] & 0xff) - 128;
				int u = (data[uv + 1] & 0xff) - 128;
				int r = (298 * Y + 409 * v + 128) >> 8;
				int g = (298 * Y - 100 * u - 208 * v + 128) >> 8;
				int b = (298 * Y + 516 * u + 128) >> 8;
				colors[y * width + x] = 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
			}
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}

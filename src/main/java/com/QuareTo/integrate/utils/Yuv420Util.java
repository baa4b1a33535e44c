package com.QuareTo.integrate.utils;

/**
 * YUV420 格式转换
 */
public class Yuv420Util {

	/**
	 * NV21（Y 平面后 V、U 交错）转 I420（Y 平面、U 平面、V 平面）
	 */
	public static void Nv21ToI420(byte[] src, byte[] dst, int width, int height) {
		int frameSize = width * height;
		int quarter = frameSize / 4;
		System.arraycopy(src, 0, dst, 0, frameSize);
		// For 4x2: frameSize 8, quarter 2; U from odd bytes fills dst[8..9], V from even bytes
		// fills dst[10..11].
		for (int i = 0; i < quarter; i++) {
			dst[frameSize + i] = src[frameSize + 2 * i + 1];
			dst[frameSize + quarter + i] = src[frameSize + 2 * i];
		}
	}
}

/*
 * Re-encodes photo JPEGs for upload. fit decodes the bytes, scales them with
 * ImageUtil.getBitmapFullWidth to width 640 with a height cap, and recompresses them as JPEG at
 * the chosen quality.
 */
package com.QuareTo.integrate.utils;

import android.graphics.Bitmap;

/**
 * 拍照所得 JPEG 的上传处理
 */
public class Image {

	/**
	 * 签退照片：与课堂签到、签退照片一致，宽 640、高不超过 360，质量 50
	 */
	public static byte[] createSignOutPhoto(byte[] data) {
		return fit(data, 360, 50);
	}

	/**
	 * 人脸采集与比对照片：宽 640、高不超过 480，质量 90
	 */
	public static byte[] createFacePhoto(byte[] data) {
		return fit(data, 480, 90);
	}

	// 无法解码时原样返回
	private static byte[] fit(byte[] data, int maxHeight, int quality) {
		Bitmap bitmap = ImageUtil.getBitmap(data);
		if (bitmap == null) {
			return data;
		}
		return ImageUtil.toBytes(ImageUtil.getBitmapFullWidth(bitmap, 640, maxHeight), Bitmap.CompressFormat.JPEG, quality);
	}
}

/*
 * Plain holder for a recognized user: name, feature bytes, photo and the feature as hex text.
 */
package com.QuareTo.integrate.camera;

import android.graphics.Bitmap;

/**
 * 识别出的用户：名称、人脸特征及照片
 */
public class UserInfo {
	public String name;
	public byte[] featureArray;
	public Bitmap photoBitmap;
	// 十六进制的人脸特征，由 StringUtils.decode 解码
	public String featureUrl;
}

/*
 * Keeps registered face features in memory, grouped by name, and mirrors each one to a file per
 * name. addFace looks the group up by exact name and creates it when absent. It then adds the
 * feature in memory, creates the folder if needed and writes the feature bytes to name.data.
 */
package com.QuareTo.integrate.camera;

import com.QuareTo.integrate.MyLog;
import com.arcsoft.facerecognition.AFR_FSDKFace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 已注册的人脸：每个名称对应其人脸特征，特征同时保存在给定的文件夹中（名称.data）
 */
public class FaceDB {
	private static final String TAG = "FaceDB";
	private String mDBPath;
	public ArrayList<FaceRegist> mRegister = new ArrayList<FaceRegist>();

	public static class FaceRegist {
		public String mName;
		public List<AFR_FSDKFace> mFaceList = new ArrayList<AFR_FSDKFace>();

		public FaceRegist(String name) {
			mName = name;
		}
	}

	public FaceDB(String path) {
		mDBPath = path;
	}

	public void addFace(String name, AFR_FSDKFace face) {
		FaceRegist regist = null;
		for (FaceRegist r : mRegister) {
			if (r.mName.equals(name)) {
				regist = r;
			}
		}
		if (regist == null) {
			regist = new FaceRegist(name);
			mRegister.add(regist);
		}
		regist.mFaceList.add(face);
		try {
			new File(mDBPath).mkdirs();
			// Append mode puts each new feature of a name after the earlier ones in the same file;
			// a failed write is only logged, and the feature stays in memory.
			FileOutputStream fos = new FileOutputStream(new File(mDBPath, name + ".data"), true);
			fos.write(face.getFeatureData());
			fos.close();
		} catch (IOException e) {
			MyLog.e(TAG, "保存人脸特征失败:" + e.getMessage());
		}
	}
}

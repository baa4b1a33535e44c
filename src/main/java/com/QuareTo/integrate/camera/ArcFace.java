/*
 * Runs a repeating capture-and-detect loop over a shared face-detection engine and
 * face-recognition engine, which init() creates and release() tears down. checkFace hands the
 * instance's PhotoHandler to the camera's takePhoto. Each delivered Bitmap is converted to NV21,
 * scanned for faces, and reported to a FaceCheckListener: onCheckSuccess for each face found, or
 * onCheckFailure when detection errs or finds nothing. Unless the listener returns true, the
 * handler waits 400 ms and calls checkFace again. getLocalPicFeature gives subclasses the
 * recognition feature of a detected face.
 */
package com.QuareTo.integrate.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.QuareTo.integrate.MyLog;
import com.arcsoft.facedetection.AFD_FSDKEngine;
import com.arcsoft.facedetection.AFD_FSDKError;
import com.arcsoft.facedetection.AFD_FSDKFace;
import com.arcsoft.facedetection.AFD_FSDKVersion;
import com.arcsoft.facerecognition.AFR_FSDKEngine;
import com.arcsoft.facerecognition.AFR_FSDKError;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKVersion;
import com.guo.android_extend.image.ImageConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArcFace {

    /**
     * init passes appid with fd_key to the detection engine and with fr_key to the recognition
     * engine.
     */
    public static String appid = "YOUR_ARCSOFT_APP_ID";
    public static String ft_key = "YOUR_ARCSOFT_FT_KEY";
    public static String fd_key = "YOUR_ARCSOFT_FD_KEY";//人脸检测密钥
    public static String fr_key = "YOUR_ARCSOFT_FR_KEY";//人脸比对密钥
    /**
     * Built from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * The engines are static, so one init() or release() affects every instance.
     */
    protected static AFR_FSDKEngine frEngine = new AFR_FSDKEngine();
    protected static AFD_FSDKEngine fdEngine = new AFD_FSDKEngine();
    final WeakReference<Context> mContext;
    protected IFace mFaceListener;
    private ICamera mICamera;
    protected boolean start = false;


    /**
     * Error codes are only logged, not thrown, so a failed initialisation goes unnoticed by
     * callers until detection or extraction returns a non-MOK code.
     */
    public static void init() {
        AFD_FSDKError err = fdEngine.AFD_FSDK_InitialFaceEngine(ArcFace.appid, ArcFace.fd_key, AFD_FSDKEngine.AFD_OPF_0_HIGHER_EXT, 16, 3);
        AFD_FSDKVersion version = new AFD_FSDKVersion();
        fdEngine.AFD_FSDK_GetVersion(version);
        MyLog.i("ArcFace", "初始化AFD_FSDKEngine,errorCode:" + err.getCode() + ",版本号:" + version.toString());
        AFR_FSDKError err2 = frEngine.AFR_FSDK_InitialEngine(ArcFace.appid, ArcFace.fr_key);
        AFR_FSDKVersion version2 = new AFR_FSDKVersion();
        frEngine.AFR_FSDK_GetVersion(version2);
        MyLog.i("ArcFace", "初始化AFR_FSDKEngine,errorCode:" + err2.getCode() + ",版本号:" + version2.toString());
    }

    /**
     * data must be the NV21 frame of width by height that face was detected in. Any code other
     * than MOK yields null rather than a partial feature.
     */
    protected AFR_FSDKFace getLocalPicFeature(byte[] data, int width, int height, AFD_FSDKFace face) {
        AFR_FSDKError error = null;
        AFR_FSDKFace result = null;
        result = new AFR_FSDKFace();
        error = frEngine.AFR_FSDK_ExtractFRFeature(data, width, height, AFD_FSDKEngine.CP_PAF_NV21, face.getRect(), face.getDegree(), result);
        MyLog.e(TAG, "抽取特征:" + error.getCode());
        if (error.getCode() == AFR_FSDKError.MOK) {
            return result;
        } else {
            return null;
        }
    }

    public void setFaceListener(IFace faceListener) {
        mFaceListener = faceListener;
    }

    public interface IFace {

    }


    protected class PhotoHandler implements ICamera.PhotoListener {

        private FaceCheckListener listener;

        public void setListener(FaceCheckListener listener) {
            this.listener = listener;
        }

        @Override
        public void fetchPhoto(Bitmap bitmap) {
            // NV21 needs one luma byte per pixel plus half as many chroma bytes; for 640x480 that
            // is 307200 + 153600 = 460800 bytes.
            byte[] rotateData = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            // A conversion failure is only logged; detection still runs on the buffer afterwards.
            try {
                // Conversion
                ImageConverter convert = new ImageConverter();
                convert.initial(bitmap.getWidth(), bitmap.getHeight(), AFD_FSDKEngine.CP_PAF_NV21);
                if (convert.convert(bitmap, rotateData)) {
                    MyLog.d(TAG, "convert ok!");
                }
                convert.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<AFD_FSDKFace> result = new ArrayList<AFD_FSDKFace>();
            MyLog.i(TAG, "开始人脸检测");
            AFD_FSDKError err = fdEngine.AFD_FSDK_StillImageFaceDetection(rotateData, bitmap.getWidth(), bitmap.getHeight(), AFD_FSDKEngine.CP_PAF_NV21, result);


            int faceNum = result.size();
            MyLog.i(TAG, "人脸检测:\n\nerror:" + err.getCode()
                    + "\n人脸数量:" + faceNum + "\nrotateData" + rotateData.length
                    + "\nwidth:" + bitmap.getWidth() + "\nheight:" + bitmap.getHeight());
            // Faces are offered only when detection succeeded and found at least one.
            if (err.getCode() == AFD_FSDKError.MOK && !result.isEmpty()) {
                if (listener != null) {
                    for (int index = 0; index < faceNum; index++) {
                        boolean success = listener.onCheckSuccess(bitmap, rotateData, result.get(index));
                        // The loop ends when the listener accepts a face or after the third face
                        // (index 2); with five faces, at most three callbacks happen.
                        if (success || index == 2) {
                            try {
                                if (bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            } catch (Exception e) {
                                return;
                            }
                            return;
                        }
                    }
                }
            } else {

                // Without a listener, next is false, so the loop carries on to the retry below.
                boolean next = listener != null && listener.onCheckFailure(ArcFace.this, bitmap, "1");
                if (next) {
                    try {
                        if (bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        return;
                    }
                    return;
                }
            }
            // Reached when nothing returned true, including when faces were found but no listener
            // is set; it then waits and retakes.
            try {
                if (bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            checkFace(listener);
        }
    }

    /**
     * With the camera cleared, the next checkFace does nothing, which ends the retry loop.
     */
    public void exit() {
        mICamera = null;
        mFaceListener = null;
    }

    /**
     * init() must run again before any instance can detect or extract.
     */
    public static void release() {
        frEngine.AFR_FSDK_UninitialEngine();
        fdEngine.AFD_FSDK_UninitialFaceEngine();
    }

    /**
     * One handler per instance; each checkFace replaces its listener.
     */
    protected PhotoHandler photoHandler = new PhotoHandler();

    public void checkFace(FaceCheckListener listener) {
        if (mICamera != null) {
            photoHandler.setListener(listener);
            mICamera.takePhoto(photoHandler);
        }
    }

    /**
     * Returning true from either method stops the capture loop; false makes the handler retry
     * after 400 ms.
     */
    public static interface FaceCheckListener {
        boolean onCheckSuccess(Bitmap bitmap, byte[] rotateData, AFD_FSDKFace face);

        boolean onCheckFailure(ArcFace arcFace, Bitmap bitmap, String cause_code);
    }

    /**
     * The context is held weakly, and iCamera must be non-null because its picture size is read
     * here.
     */
    public ArcFace(Context context, ICamera iCamera) {
        super();
        mContext = new WeakReference<>(context);
        mICamera = iCamera;
        MyLog.i("ArcFace","相机尺寸"+iCamera.getPictureSize());
    }
}

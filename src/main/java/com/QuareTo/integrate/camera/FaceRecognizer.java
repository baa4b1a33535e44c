/*
 * Adds recognition to the base capture loop for one registered user. addUsers decodes stored
 * feature strings and registers them. recognizeFace starts the loop with a RecognizeHandler. For
 * each detected face, the handler extracts a feature, compares it through isSamePeople, and
 * reports through mFaceListener, which must be a RecognizeListener because the handler casts it.
 * Subclasses override addUserWithFeature and isSamePeople to match against more users.
 */
package com.QuareTo.integrate.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.utils.StringUtils;
import com.arcsoft.facedetection.AFD_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKError;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKMatching;

public class FaceRecognizer extends ArcFace {
    /**
     * Each addUserWithFeature overwrites this, so only the last user added is matched here.
     * isSamePeople reads it, so a user must be added before recognizeFace.
     */
    private FaceReg faceReg;

    protected static class FaceReg {
        public FaceReg(String name, byte[] faceFeature) {
            this.name = name;
            face = new AFR_FSDKFace(faceFeature);
        }

        String name;
        AFR_FSDKFace face;

        @Override
        public String toString() {
            return "FaceReg{" +
                    "name='" + name + '\'' +
                    ", face=" + face +
                    '}';
        }
    }

    protected FaceRecognizer(Context context, ICamera camera) {
        super(context, camera);
    }

    public static FaceRecognizer getRecognize(Context context, ICamera camera) {
        return new FaceRecognizer(context, camera);
    }

    /**
     * Each featureUrl is turned into feature bytes by StringUtils.decode before registration.
     */
    public void addUsers(UserInfo... infos) {
        for (UserInfo info : infos) {
            byte[] featurearray = StringUtils.decode(info.featureUrl);
            addUserWithFeature(info.name, featurearray);
        }
        start = true;
    }

    public void addUserWithFeature(String userName, byte[] featurearray) {
        faceReg = new FaceReg(userName, featurearray);
    }

    /**
     * mFaceListener must be set to a RecognizeListener first, since the handler casts it.
     */
    public void recognizeFace() {
        checkFace(recognizer);
    }

    @Override
    public void exit() {
        super.exit();
        recognizer = null;
    }

    private RecognizeHandler recognizer = new RecognizeHandler();

    private class RecognizeHandler implements ArcFace.FaceCheckListener {
        /**
         * Counts detection failures. The first 18 just keep the loop going; the 19th is reported
         * as "-1" and the count restarts. Successes do not reset it.
         */
        int count = 0;

        @Override
        public boolean onCheckSuccess(Bitmap bitmap, byte[] rotateData, AFD_FSDKFace face) {
            // Feature extraction runs on the same NV21 frame and face rectangle that detection
            // produced.
            AFR_FSDKFace feature = getLocalPicFeature(rotateData, bitmap.getWidth(), bitmap.getHeight(), face);
            FaceReg faceReg = isSamePeople(feature);
            UserInfo info = null;
            if (faceReg != null) {
                info = new UserInfo();
                info.name = faceReg.name;
                info.featureArray = faceReg.face.getFeatureData();
                // The match gets its own bitmap copy, so the UserInfo keeps pixels independent of
                // the captured frame.
                info.photoBitmap = bitmap.copy(bitmap.getConfig(), false);
            }
            if (bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The RecognizeListener's return value decides whether the capture loop stops. With no
            // listener, true is returned and the loop ends.
            if (info != null) {
                if (mFaceListener != null) {
                    RecognizeListener rlistener = (RecognizeListener) mFaceListener;
                    return rlistener.onRecognizeSuccess(info);
                }
            } else {
                if (mFaceListener != null) {
                    RecognizeListener rlistener = (RecognizeListener) mFaceListener;
                    // An empty cause code means a face was found but did not match; "-1" means
                    // repeated failure to find a face.
                    return rlistener.onRecognizeFailure("", bitmap);
                }
            }
            return true;
        }

        @Override
        public boolean onCheckFailure(ArcFace arcFace, Bitmap bitmap, String cause_code) {
            boolean next = false;
            if (mFaceListener != null) {
                count++;
                if (count > 18) {
                    count = 0;
                    RecognizeListener rlistener = (RecognizeListener) mFaceListener;
                    next = rlistener.onRecognizeFailure("-1", bitmap);
                }
            } else {
                // With no listener, true stops the loop instead of retrying forever.
                next = true;
            }
            return next;
        }
    }

    /**
     * A score must exceed 0.6, so 0.6 itself is rejected and 0.61 accepted. On a match, the stored
     * feature is replaced by the new capture, so later comparisons use the latest face.
     */
    protected FaceReg isSamePeople(AFR_FSDKFace face) {
        AFR_FSDKMatching score = new AFR_FSDKMatching();
        AFR_FSDKError errormatch = frEngine.AFR_FSDK_FacePairMatching(faceReg.face, face, score);
        MyLog.e("HWFaceLib", "识别结果:" + errormatch.getCode() + "\n识别得分:" + score.getScore());
        if (errormatch.getCode() == AFR_FSDKError.MOK && score.getScore() > 0.6) {
            faceReg.face = face;
            return faceReg;
        }
        return null;
    }

    public interface RecognizeListener extends IFace {
        boolean onRecognizeSuccess(UserInfo info);

        boolean onRecognizeFailure(String cause_code, Bitmap bitmap);
    }


}

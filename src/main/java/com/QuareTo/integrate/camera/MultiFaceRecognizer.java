/*
 * Extends recognition to many users. It keeps its own map of names to feature lists and also
 * searches StaticUserManager.mRegisterFace. isSamePeople compares the probe against every feature
 * of every user and returns the first score above 0.6. It also logs the elapsed milliseconds and
 * the number of comparisons.
 */
package com.QuareTo.integrate.camera;

import android.content.Context;

import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.StaticUserManager;
import com.arcsoft.facerecognition.AFR_FSDKError;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKMatching;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFaceRecognizer extends FaceRecognizer {
    /**
     * Keyed by user name, so adding a name again replaces that user's earlier feature.
     */
    private Map<String, FaceDB.FaceRegist> faceMap = new HashMap<>();

    public MultiFaceRecognizer(Context context, ICamera camera) {
        super(context, camera);
    }

    @Override
    public void addUserWithFeature(String userName, byte[] featurearray) {
        FaceDB.FaceRegist user = new FaceDB.FaceRegist(userName);
        user.mFaceList.add(new AFR_FSDKFace(featurearray));
        faceMap.put(userName, user);
    }

    @Override
    protected FaceReg isSamePeople(AFR_FSDKFace face) {
        Date starttime = new Date();
        // A fresh list is built on every call, with the static registrations searched before the
        // map's users.
        mUsers = new ArrayList<>(StaticUserManager.mRegisterFace);
        mUsers.addAll(faceMap.values());
        for (FaceDB.FaceRegist user : mUsers) {
            for (AFR_FSDKFace feature : user.mFaceList) {
                FaceReg candidate = new FaceReg(user.mName, feature.getFeatureData());
                AFR_FSDKMatching score = new AFR_FSDKMatching();
                AFR_FSDKError errormatch = frEngine.AFR_FSDK_FacePairMatching(candidate.face, face, score);
                MyLog.i(TAG, "对" + user.mName + "进行识别，\n识别结果:" + errormatch.getCode() + "\n识别得分:" + score.getScore());
                // Counts comparisons for the timing log; it is reset only when no user matched.
                count++;
                if (errormatch.getCode() == AFR_FSDKError.MOK && score.getScore() > 0.6) {
                    // The returned candidate carries the probe feature; the registered feature
                    // lists are left as they were.
                    candidate.face = face;
                    MyLog.i(TAG, candidate.name + "识别成功");
                    return candidate;
                }
            }
        }
        Date endtime = new Date();
        // Wall-clock milliseconds spent comparing, taken from the two Date timestamps.
        int times = (int) (endtime.getTime() - starttime.getTime());
        MyLog.e(TAG, "执行豪秒数：" + times + "执行数：" + count);
        count = 0;
        return null;
    }

    /**
     * Holds the merged user list from the most recent isSamePeople call.
     */
    List<FaceDB.FaceRegist> mUsers = null;
    private int count;


}

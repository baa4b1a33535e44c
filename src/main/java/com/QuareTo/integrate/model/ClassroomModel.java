/*
 * Declares the classroom model's private operations for fetching the system time and uploading a
 * training score bean and a training photo bean.
 */
package com.QuareTo.integrate.model;

import com.QuareTo.integrate.bean.TrainPhotobean;
import com.QuareTo.integrate.bean.TrainScoreBean;

public class ClassroomModel {
    /**
     * 获取系统时间
     */
    private void getSystemTime(){

    }

    /**
     * 上传分数
     * @param mTrainScoreBean
     */
    private void upTrainScore(TrainScoreBean mTrainScoreBean){

    }

    /**
     * 上传头像
     * @param mTrainPhotobean
     */
    private void upTrainPhoto(TrainPhotobean mTrainPhotobean){

    }
}

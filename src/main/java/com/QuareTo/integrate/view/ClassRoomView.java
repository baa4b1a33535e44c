/*
 * Callback interface for a classroom page: it receives photo and score beans and a system-time
 * request.
 */
package com.QuareTo.integrate.view;

import com.QuareTo.integrate.bean.TrainPhotobean;
import com.QuareTo.integrate.bean.TrainScoreBean;

/**
 * <p>Description:课堂页面的回调接口</p>
 *
 */
public interface ClassRoomView {

    public void upTrainPhoto(TrainPhotobean photobean);

    public void upTrainScore(TrainScoreBean scoreBean);

    public void getSystemTime();

}

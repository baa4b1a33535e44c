/*
 * Turns the first object of a JSON array into a TrainFaceBean when the object is built. Each
 * listed field is copied as a string through the base class helpers, except two web times that are
 * stored as doubles. getResult then returns that bean.
 */
package com.QuareTo.integrate.control;

import com.QuareTo.integrate.bean.TrainFaceBean;
import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** 下发人脸信息的解析类，只解析数组中的第一条数据
 * */
public class GetTrainFaceParser extends MyBaseJsonParser {
    private TrainFaceBean trainFaceBean = null;

    public GetTrainFaceParser(JSONArray jsonarray) {
        try {
            // The bean is created before the size check, so an empty array yields a bean with no
            // fields set rather than null.
            trainFaceBean = new TrainFaceBean();
            // A null array throws here and the empty catch swallows it, leaving the bean unfilled.
            // A failure part-way keeps the fields set before it.
            if (jsonarray.size() > 0) {
                // Fields missing from the object are stored as "" by getJsonString.
                JSONObject jsonObject = jsonarray.getJSONObject(0);
                // 获取json中具体的字段情况
                trainFaceBean.setIdcard(getJsonString("idcard", jsonObject));
                trainFaceBean.setTraintype(getJsonString("traintype", jsonObject));
                trainFaceBean.setSubject(getJsonString("subject", jsonObject));
                trainFaceBean.setSchoolcode(getJsonString("schoolcode", jsonObject));
                trainFaceBean.setName(getJsonString("name", jsonObject));
                trainFaceBean.setSchoolname(getJsonString("schoolname", jsonObject));
                trainFaceBean.setTrainstatus(getJsonString("trainstatus", jsonObject));
                trainFaceBean.setAuditstatus(getJsonString("auditstatus", jsonObject));
                trainFaceBean.setTraintimes(getJsonString("traintimes", jsonObject));
                trainFaceBean.setTraininvalidtimes(getJsonString("traininvalidtimes", jsonObject));
                trainFaceBean.setTrainroomtimes(getJsonString("trainroomtimes", jsonObject));
                trainFaceBean.setTrainroominvalidtimes(getJsonString("trainroominvalidtimes", jsonObject));
                // Converted with StringUtils.StringToDouble, with 0 as its second argument; every
                // other field stays a string.
                trainFaceBean.setTrainwebtimes(StringUtils.StringToDouble(getJsonString("trainwebtimes", jsonObject), 0));
                trainFaceBean.setTrainwebinvalidtimes(StringUtils.StringToDouble(getJsonString("trainwebinvalidtimes", jsonObject), 0));
                trainFaceBean.setAppfacedata(getJsonString("appfacedata", jsonObject));
                trainFaceBean.setAppfaceid(getJsonString("appfaceid", jsonObject));
                trainFaceBean.setTodaytimes(getJsonString("todaytimes", jsonObject));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获得训练人脸信息实体。
     *
     * @return TrainFaceBean
     */
    public Object getResult() {
        // Returns the bean built in the constructor, typed as Object, so callers must cast to
        // TrainFaceBean.
        return trainFaceBean;
    }
}

/*
 * Plain data holder for one person's training record: identity card, training type, session,
 * school, two status strings, several time totals and face data with its id. Every field is
 * reached only through its getter and setter, and nothing is computed or checked. Most fields are
 * strings that start empty, but the two web-time totals are boxed Doubles that start null.
 */
package com.QuareTo.integrate.bean;

/**
 * There is no Serializable here, unlike AppBean and TrainScoreBean, so instances cannot go through
 * Java serialization as they stand.
 */
public class TrainFaceBean {
    private String idcard = "";// 身份证
    private String traintype = "";// 培训类型
    private String subject = "";// 场次
    private String schoolcode = "";// 学校
    private String name = "";// 名字
    private String schoolname = "";
    private String trainstatus="";// 考试状态
    private String auditstatus = "";// 考试合格状态
    /**
     * These time values are stored as text, so any arithmetic on them needs parsing first, unlike
     * the Double web times below.
     */
    private String traintimes = "";// 学习时间
    private String traininvalidtimes = "";// 无效学习时间
    private String trainroomtimes = "";// 教室学习时间
    private String trainroominvalidtimes = "";// 教室无效学习时间

    /**
     * Returns the boxed value, which stays null until set; unboxing a null here into a double
     * throws NullPointerException.
     */
    public Double getTrainwebtimes() {
        return trainwebtimes;
    }

    public void setTrainwebtimes(Double trainwebtimes) {
        this.trainwebtimes = trainwebtimes;
    }

    /**
     * Same null rule as getTrainwebtimes: unset means null, not 0.0.
     */
    public Double getTrainwebinvalidtimes() {
        return trainwebinvalidtimes;
    }

    public void setTrainwebinvalidtimes(Double trainwebinvalidtimes) {
        this.trainwebinvalidtimes = trainwebinvalidtimes;
    }

    /**
     * These two fields are declared below their accessors, which Java allows, since field order
     * does not affect access; they alone have no default value.
     */
    private Double trainwebtimes;
    private Double trainwebinvalidtimes;

    /**
     * Face data is held as a String, so it must already be text when it is set.
     */
    private String appfacedata="";// 人脸数据
    private String appfaceid="";//faceid数据库中人的faceid


    /**
     * todaytimes starts empty like the other strings, although it sits apart from them.
     */
    private String todaytimes = "";

    public String getTodaytimes() {
        return todaytimes;
    }

    public void setTodaytimes(String todaytimes) {
        this.todaytimes = todaytimes;
    }

    public String getIdcard() {
        return idcard;
    }

    /**
     * Setters store null as given, which replaces the empty default; the getters then return null.
     */
    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getTraintype() {
        return traintype;
    }

    public void setTraintype(String traintype) {
        this.traintype = traintype;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSchoolcode() {
        return schoolcode;
    }

    public void setSchoolcode(String schoolcode) {
        this.schoolcode = schoolcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    public String getTrainstatus() {
        return trainstatus;
    }

    public void setTrainstatus(String trainstatus) {
        this.trainstatus = trainstatus;
    }

    public String getAuditstatus() {
        return auditstatus;
    }

    public void setAuditstatus(String auditstatus) {
        this.auditstatus = auditstatus;
    }

    public String getTraintimes() {
        return traintimes;
    }

    public void setTraintimes(String traintimes) {
        this.traintimes = traintimes;
    }

    public String getTraininvalidtimes() {
        return traininvalidtimes;
    }

    public void setTraininvalidtimes(String traininvalidtimes) {
        this.traininvalidtimes = traininvalidtimes;
    }

    public String getTrainroomtimes() {
        return trainroomtimes;
    }

    public void setTrainroomtimes(String trainroomtimes) {
        this.trainroomtimes = trainroomtimes;
    }

    public String getTrainroominvalidtimes() {
        return trainroominvalidtimes;
    }

    public void setTrainroominvalidtimes(String trainroominvalidtimes) {
        this.trainroominvalidtimes = trainroominvalidtimes;
    }

    public String getAppfacedata() {
        return appfacedata;
    }

    public void setAppfacedata(String appfacedata) {
        this.appfacedata = appfacedata;
    }

    public String getAppfaceid() {
        return appfaceid;
    }

    public void setAppfaceid(String appfaceid) {
        this.appfaceid = appfaceid;
    }
}

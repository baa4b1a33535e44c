package com.QuareTo.integrate.control;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.utils.HttpUtil;
import com.QuareTo.integrate.utils.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class GetMsgAction {
    private int mParseType = 0;

    public GetMsgAction(int parseType) {
        mParseType = parseType;
    }

    /** 从网络获取消息
     * */
    public void getMsg(String urlIn, String[] stringsIn) {
        String url = urlIn;
        String[] strings = stringsIn;
        if (StringUtils.isEmpty(url)) {
            url = "http://app.school.example/4QAAAAEBAB4/AQYX";
        }
        String[] strKeys = new String[]{};
        // 根据解析类型获取请求的key列表，部分类型同时指定请求地址
        switch (mParseType) {
            case 11111:
                strKeys = new String[]{};
                strings = new String[]{};
                url = "http://platform.example/services/systemtime/now";
                break;
            case 66669:
                strKeys = new String[]{"id", "signInOutType", "idcard", "persontype", "collecttime", "photo"};
                url = "http://platform.example/services/sign/theorySignInOut";
                break;
            case 22222:
                strKeys = new String[]{"areacodetown", "areacodecity", "areacodeprovince", "recordid", "trainid", "itemcode", "collecttime", "photo", "inscode"};
                url = "http://platform.example/services/trainphototemp/trainPhotoTemp";
                break;
            case 99999:
                strKeys = new String[]{"idcard", "subject", "traintype"};
                url = "http://platform.example/services/trainperiod/stuWatchVideo";
                break;
            case 99998:
                strKeys = new String[]{"identityCard", "licenceCode"};
                url = "http://school.example/trainsystem/trainscore/getKm1TrainStatus.shtml";
                break;
            case 44444:
                strKeys = new String[]{"idcard", "subject"};
                url = "http://platform.example/services/trainperiod/stuAppTrain";
                break;
            case 66666:
                strKeys = new String[]{"trainid", "itemcode", "idcard", "subject",
                        "starttime", "endtime", "traintimes", "roomtype",
                        "faceid", "intime", "outfaceid", "outtime",
                        "datatype", "inphotoid", "outphotoid", "finishtrainstatus"};
                url = "http://platform.example/services/trainperiod/appStuTheoryTrain";
                break;
            case 55555:
                strKeys = new String[]{"buyerId", "payFee", "amount", "id"};
                url = "http://203.0.113.10:8200/pixiu/sign/appStundentSignpara.shtml";
                break;
            case 88888:
                strKeys = new String[]{"idcard", "photo"};
                url = "http://platform.example/services/faceRecognition/appStuFace";
                break;
            case 77777:
                strKeys = new String[]{"idcard", "photo"};
                url = "http://platform.example/services/faceRecognition/appUploadingStuFace";
                break;
            case 105:
                strKeys = new String[]{"version", "imei", "softname"};
                break;
            case 205:
                strKeys = new String[]{"province", "city", "county", "lon", "lat", "sorttype", "page"};
                break;
            case 405:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            case 605:
            case 3015:
            case 30110:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case 1010:
                strKeys = new String[]{"uid", "contact", "version", "advice", "imei"};
                break;
            case 1015:
                strKeys = new String[]{"uid", "page", "rows"};
                break;
            case 1020:
                strKeys = new String[]{"username", "email", "password"};
                break;
            case 1025:
                strKeys = new String[]{"uid", "password", "version", "imei"};
                break;
            case 1030:
                strKeys = new String[]{"uid", "email", "password", "mobile", "smscode"};
                break;
            case 1031:
                strKeys = new String[]{"uid", "receiveAddress"};
                break;
            case 1032:
                strKeys = new String[]{"uid", "password"};
                break;
            case 1040:
                strKeys = new String[]{"uid", "password", "newpassword"};
                break;
            case 1045:
                strKeys = new String[]{"uid", "channelid", "baiduuid", "imei", "plat"};
                break;
            case 1060:
            case 1065:
                strKeys = new String[]{"uid", "icard", "bindtype"};
                break;
            case 1070:
                strKeys = new String[]{"plat"};
                break;
            case 1071:
                strKeys = new String[]{"advertid"};
                break;
            case 2010:
                strKeys = new String[]{"mobile", "uid", "icard", "sex", "schoolcode", "schoolname", "licencetype", "name"};
                break;
            case 2015:
                strKeys = new String[]{"uid"};
                break;
            case 3020:
                strKeys = new String[]{"uid", "schoolcode", "ordertype", "subject", "date", "sex", "teachage", "star"};
                break;
            case 3025:
                strKeys = new String[]{"uid", "schoolcode", "coachid", "coachschoolcode"};
                break;
            case 3030:
                strKeys = new String[]{"uid", "schoolcode", "province", "city", "county", "lon", "lat", "sorttype", "page"};
                break;
            case 3031:
                strKeys = new String[]{"schoolcode"};
                break;
            case 3032:
                strKeys = new String[]{"data", "pageNumber", "pageSize"};
                break;
            case 3035:
                strKeys = new String[]{"date", "coachid", "uid", "subject", "ordertype", "schoolcode", "classroomid"};
                break;
            case 3040:
                strKeys = new String[]{"uid", "schoolcode", "dutyid"};
                break;
            case 3041:
                strKeys = new String[]{"uid", "imei"};
                break;
            case 3045:
            case 3055:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            case 3050:
                strKeys = new String[]{"uid", "schoolcode", "orderid"};
                break;
            case 3060:
                strKeys = new String[]{"uid", "schoolcode", "orderid", "skill", "attitude", "health", "content"};
                break;
            case 3065:
                strKeys = new String[]{"uid", "schoolcode", "orderid"};
                break;
            case 3070:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case 3075:
                strKeys = new String[]{"uid", "schoolcode", "subject"};
                break;
            case 3080:
                strKeys = new String[]{"uid", "schoolcode", "subject"};
                break;
            case 3085:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case 3086:
                strKeys = new String[]{"uid", "schoolcode", "examid", "roomstar", "examinerstar", "saferstar", "commnet"};
                break;
            case 3087:
                strKeys = new String[]{"uid", "schoolcode", "examid"};
                break;
            case 3089:
                strKeys = new String[]{"uid", "complaint_user", "examid", "complaint_desc"};
                break;
            case 3090:
                strKeys = new String[]{"uid"};
                break;
            case 3091:
                strKeys = new String[]{"uid", "school_id", "page"};
                break;
            case 3092:
                strKeys = new String[]{"subject"};
                break;
            case 3095:
                strKeys = new String[]{"uid", "schoolcode", "examroomid"};
                break;
            case 4010:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            case 4015:
                strKeys = new String[]{"uid", "schoolcode", "starttime", "endtime"};
                break;
            case 4020:
                strKeys = new String[]{"uid", "schoolcode", "starttime", "endtime", "studentuid"};
                break;
            case 4025:
                strKeys = new String[]{"uid", "orderitemid"};
                break;
            case 6010:
                strKeys = new String[]{"studentid", "schoolcode", "uid", "pass"};
                break;
            case 30100:
                strKeys = new String[]{"uid", "schoolcode", "examroomid", "examplancode"};
                break;
            case 30105:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case 30115:
                strKeys = new String[]{"uid", "schoolcode", "commentschoolcode"};
                break;
            case 30120:
                strKeys = new String[]{"uid", "schoolcode", "commentschoolcode", "skill", "environment", "car", "service",
                        "comment"};
                break;
            case 30125:
                strKeys = new String[]{"uid", "schoolcode", "schoolname", "complaint_user", "complaint_desc"};
                break;
            case 30130:
            case 30135:
                strKeys = new String[]{"uid"};
                break;
            case 30451:
                strKeys = new String[]{"uid", "page", "rows"};
                break;
            default:
                break;
        }

        if (url.contains("http://school.example/trainsystem/trainscore/getKm1TrainStatus.shtml")) {
            // 请求当前科目一已训练时以及课程状态url
            if (strKeys.length == strings.length) {
                String strJsonRequestAll = "";
                for (int i = 0; i < strKeys.length; i++) {
                    if (i == 0) {
                        strJsonRequestAll = strKeys[i] + "=" + strings[i];
                    } else {
                        strJsonRequestAll += "&" + strKeys[i] + "=" + strings[i];
                    }
                }
                String reply = HttpUtil.getContentByPost(url, strJsonRequestAll);
                onParse(reply);
            } else {
                onParse("");
            }
        } else if (url.contains("http://203.0.113.10:8200/pixiu/sign/appStundentSignpara.shtml")) {
            // 服务器所需数据为非json格式，直接String拼接即可
            if(strKeys.length==strings.length){
                String strJsonRequestAll = "";
                for (int i = 0; i < strKeys.length; i++) {
                    if (i == 0) {
                        strJsonRequestAll = strKeys[i] + "=" + strings[i];
                    } else {
                        strJsonRequestAll += "&" + strKeys[i] + "=" + strings[i];
                    }
                }

                MyLog.v("yunxing", "GetMsgAction类请求的全部json为：" + strJsonRequestAll);
                String reply = HttpUtil.getContentByPost(url, strJsonRequestAll);
                onParse(reply);
            }else{
                MyLog.v("yunxing", "GetMsgAction数组长度不一致");
                onParse("");
            }
        } else if (url.contains("http://203.0.113.10:22222/?action=")){
            if(strKeys.length==strings.length) {
                Map<String, String> maps = new HashMap<>();
                for(int i=0;i<strKeys.length;i++){
                    maps.put(strKeys[i],strings[i]);
                }

                String mapToJsonStr = MakeJson.makeMapToJsonStr(maps);
                MyLog.v("yunxing", "GetMsgAction类map转换后json为：" + mapToJsonStr);

                MyLog.v("yunxing", "GetMsgAction类请求的全部json为：" + mapToJsonStr);
                String reply = HttpUtil.getContentByPost(url, mapToJsonStr);
                onParse(reply);
            }else{
                MyLog.v("yunxing", "GetMsgAction数组长度不一致");
                onParse("");
            }
        } else if (url.contains("http://platform.example/services")) {
            if(strKeys.length==strings.length) {
                Map<String, String> maps = new HashMap<>();
                for(int i=0;i<strKeys.length;i++){
                    maps.put(strKeys[i],strings[i]);
                }
                String mapToJsonStr = MakeJson.makeMapToJsonStr(maps);
                String reply = HttpUtil.getContentByPost(url, mapToJsonStr);
                onParse1(reply);
            }else{
                MyLog.v("yunxing", "GetMsgAction数组长度不一致");
                onParse1("");
            }
        } else {
            if (strKeys.length == strings.length) {
                Map<String, String> maps = new HashMap<>();
                for (int i = 0; i < strKeys.length; i++) {
                    maps.put(strKeys[i], strings[i]);
                }
                String getJsonStr = MakeJson.makeMapToJsonStr(maps);
                String getJsonStrAll = "{\"datas\":[" + getJsonStr + "],\"authid\":\"AUTH_ID_PLACEHOLDER\"}";
                String reply = HttpUtil.getContentByPost(url + mParseType, "content=" + URLEncoder.encode(getJsonStrAll));
                onParse(reply);
            } else {
                onParse("");
            }
        }
    }

    public void getMsg(String url, String extsBase64) {
        String outputStr;

        String params = "out_trade_no=" + extsBase64;

        outputStr = HttpUtil.getContentByPost(url, params);

        onParse(outputStr);
    }

    /** 需要处理的内容写在这里，在get消息完后执行
     * */
    public abstract void onOver1(String result);

    public void onParse1(String result) {
        onOver1(result);
    }

    public void onParse(String result) {
        MyJsonParser pJson = new MyJsonParser(mParseType);
        pJson.parse(result);
    }

    public void onLoading(Dialog diaLoading) {
        if (diaLoading != null) {
            if (!diaLoading.isShowing()) {
                try {
                    diaLoading.show();
                } catch (Exception e) {
                    // 显示进度框失败时忽略，防止崩溃
                }
            }
        }
    }

    public void netUnConnect(Context context) {
        try {
            Toast.makeText(context, "网络未连接，请检查网络连接！",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}

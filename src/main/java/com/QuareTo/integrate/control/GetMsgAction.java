/*
 * Builds and posts one HTTP request per call, then hands the reply either to a parser or to the
 * subclass. The parse type fixed at construction picks the request's field names and, for many
 * types, the endpoint. getMsg then matches the endpoint text to choose the body: form pairs, a
 * bare JSON object, or a JSON object wrapped with an auth id, URL-encoded, with the parse type
 * appended to the URL. Replies from the platform services endpoint go through onRawResult to
 * onResult; every other route goes to a new MyJsonParser. GetMsgByNet shows the loading dialog and
 * then calls getMsg on a worker thread.
 */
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
    /**
     * Parse type chosen at construction. It selects the request keys and URL in getMsg, is
     * appended to the URL on the wrapped-JSON route, and is passed to every MyJsonParser created
     * in onParse.
     */
    private int mParseType = 0;

    public GetMsgAction(int parseType) {
        mParseType = parseType;
    }

    /** 从网络获取消息
     * */
    public void getMsg(String urlIn, String[] stringsIn) {
        // Copied into locals because the switch below may replace both the URL and the values for
        // some parse types. stringsIn must be non-null unless the type is GET_SYSTEM_TIME, since
        // every route reads strings.length.
        String url = urlIn;
        String[] strings = stringsIn;
        // An empty URL falls back to a fixed app address. That address matches none of the
        // contains checks below, so it takes the wrapped-JSON route unless the switch sets a URL.
        if (StringUtils.isEmpty(url)) {
            url = "http://app.school.example/4QAAAAEBAB4/AQYX";
        }
        // Stays empty for types the switch does not list, so those requests only go out when no
        // values are passed; otherwise the length check fails.
        String[] strKeys = new String[]{};
        // 根据解析类型获取请求的key列表，部分类型同时指定请求地址
        switch (mParseType) {
            // No keys and no values, so the lengths match at 0, the map stays empty and MakeJson
            // returns "". An empty body is then posted on the platform services route.
            case MyJsonParser.GET_SYSTEM_TIME:
                strKeys = new String[]{};
                strings = new String[]{};
                url = "http://platform.example/services/systemtime/now";
                break;
            case MyJsonParser.SIGNINOUT:
                // Like every case here whose URL contains platform.example/services, the reply is
                // delivered through onRawResult rather than a parser.
                strKeys = new String[]{"id", "signInOutType", "idcard", "persontype", "collecttime", "photo"};
                url = "http://platform.example/services/sign/theorySignInOut";
                break;
            case MyJsonParser.UPDATE_TRAIN_PHOTO:
                strKeys = new String[]{"areacodetown", "areacodecity", "areacodeprovince", "recordid", "trainid", "itemcode", "collecttime", "photo", "inscode"};
                url = "http://platform.example/services/trainphototemp/trainPhotoTemp";
                break;
            case MyJsonParser.GET_WEB_VEDIO:
                strKeys = new String[]{"idcard", "subject", "traintype"};
                url = "http://platform.example/services/trainperiod/stuWatchVideo";
                break;
            // This endpoint takes key=value form pairs; the first contains check below routes it.
            case MyJsonParser.GET_TRAIN_LIC:
                strKeys = new String[]{"identityCard", "licenceCode"};
                url = "http://school.example/trainsystem/trainscore/getKm1TrainStatus.shtml";
                break;
            case MyJsonParser.GET_TRAIN_INFO:
                strKeys = new String[]{"idcard", "subject"};
                url = "http://platform.example/services/trainperiod/stuAppTrain";
                break;
            case MyJsonParser.UPDATE_TRAIN_SCORE:
                strKeys = new String[]{"trainid", "itemcode", "idcard", "subject",
                        "starttime", "endtime", "traintimes", "roomtype",
                        "faceid", "intime", "outfaceid", "outtime",
                        "datatype", "inphotoid", "outphotoid", "finishtrainstatus"};
                url = "http://platform.example/services/trainperiod/appStuTheoryTrain";
                break;
            // Posted as form pairs to an address with a port. The second contains check routes it
            // and logs the body.
            case MyJsonParser.GET_PAY_CONTENT:
                strKeys = new String[]{"buyerId", "payFee", "amount", "id"};
                url = "http://203.0.113.10:8200/pixiu/sign/appStundentSignpara.shtml";
                break;
            case MyJsonParser.CHK_FACE:
                strKeys = new String[]{"idcard", "photo"};
                url = "http://platform.example/services/faceRecognition/appStuFace";
                break;
            case MyJsonParser.ADDFACEFATA_FROMPJOTO:
                strKeys = new String[]{"idcard", "photo"};
                url = "http://platform.example/services/faceRecognition/appUploadingStuFace";
                break;
            // From here on the cases set only keys, so the caller's URL, or the default, decides
            // the route.
            case MyJsonParser.SYS_CHECK_UPDATE:
                strKeys = new String[]{"version", "imei", "softname"};
                break;
            case MyJsonParser.GUIDE_SEARCH_SCHOOL:
                strKeys = new String[]{"province", "city", "county", "lon", "lat", "sorttype", "page"};
                break;
            case MyJsonParser.COACH_GET_WAIT_ORDER:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            // Stacked labels fall through to one shared key list.
            case MyJsonParser.CHECK_ORDER_EXAM_LIST:
            case MyJsonParser.STU_GET_ORDERTYPE_LIST:
            case MyJsonParser.STU_TRAINED_SCHOOL_LIST:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case MyJsonParser.SYS_FEEDBACK:
                strKeys = new String[]{"uid", "contact", "version", "advice", "imei"};
                break;
            case MyJsonParser.SYS_SYSMSG:
                strKeys = new String[]{"uid", "page", "rows"};
                break;
            case MyJsonParser.SYS_REGIST:
                strKeys = new String[]{"username", "email", "password"};
                break;
            case MyJsonParser.SYS_LOGIN:
                strKeys = new String[]{"uid", "password", "version", "imei"};
                break;
            case MyJsonParser.SYS_FIND_PASSWORD:
                strKeys = new String[]{"uid", "email", "password", "mobile", "smscode"};
                break;
            case MyJsonParser.SYS_FIND_PASSWORD_GET_CODE:
                strKeys = new String[]{"uid", "receiveAddress"};
                break;
            case MyJsonParser.SYS_FIND_PASSWORD_NEW:
                strKeys = new String[]{"uid", "password"};
                break;
            case MyJsonParser.SYS_CHANGE_PWD:
                strKeys = new String[]{"uid", "password", "newpassword"};
                break;
            case MyJsonParser.SYS_BIND_BDPUSH:
                strKeys = new String[]{"uid", "channelid", "baiduuid", "imei", "plat"};
                break;
            case MyJsonParser.SYS_BIND_MSG:
            case MyJsonParser.SYS_BIND:
                strKeys = new String[]{"uid", "icard", "bindtype"};
                break;
            case MyJsonParser.SYS_GET_ADS:
                strKeys = new String[]{"plat"};
                break;
            case MyJsonParser.SYS_UP_COUNT_ADS:
                strKeys = new String[]{"advertid"};
                break;
            case MyJsonParser.GUIDE_SIGN_UP:
                strKeys = new String[]{"mobile", "uid", "icard", "sex", "schoolcode", "schoolname", "licencetype", "name"};
                break;
            case MyJsonParser.GUIDE_HAD_SIGN_UP:
                strKeys = new String[]{"uid"};
                break;
            case MyJsonParser.STU_GET_COACH_LIST:
                strKeys = new String[]{"uid", "schoolcode", "ordertype", "subject", "date", "sex", "teachage", "star"};
                break;
            case MyJsonParser.STU_GET_COACH_DETAIL:
                strKeys = new String[]{"uid", "schoolcode", "coachid", "coachschoolcode"};
                break;
            case MyJsonParser.STU_GET_TRAIN_SCHOOL_LIST:
                strKeys = new String[]{"uid", "schoolcode", "province", "city", "county", "lon", "lat", "sorttype", "page"};
                break;
            case MyJsonParser.STU_GET_SCHOOL_DETAIL:
                strKeys = new String[]{"schoolcode"};
                break;
            case MyJsonParser.STU_SEARCH_SCHOOL:
                strKeys = new String[]{"data", "pageNumber", "pageSize"};
                break;
            case MyJsonParser.STU_GET_COACH_DUTY:
                strKeys = new String[]{"date", "coachid", "uid", "subject", "ordertype", "schoolcode", "classroomid"};
                break;
            case MyJsonParser.STU_ORDER:
                strKeys = new String[]{"uid", "schoolcode", "dutyid"};
                break;
            case MyJsonParser.SURE_ORDER:
                strKeys = new String[]{"uid", "imei"};
                break;
            case MyJsonParser.STU_WAITING_TRAIN:
            case MyJsonParser.STU_ORDER_HISHTORY:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            case MyJsonParser.STU_CANCLE_ORDER:
                strKeys = new String[]{"uid", "schoolcode", "orderid"};
                break;
            case MyJsonParser.STU_COACH_COMMENT:
                strKeys = new String[]{"uid", "schoolcode", "orderid", "skill", "attitude", "health", "content"};
                break;
            case MyJsonParser.STU_GETCOMMENT:
                strKeys = new String[]{"uid", "schoolcode", "orderid"};
                break;
            case MyJsonParser.STU_TRAIN_STATUS:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case MyJsonParser.STU_TRAIN_COUNT:
                strKeys = new String[]{"uid", "schoolcode", "subject"};
                break;
            case MyJsonParser.STU_TRAIN_DETAIL:
                strKeys = new String[]{"uid", "schoolcode", "subject"};
                break;
            case MyJsonParser.STU_ORDER_EXAM_HISTORY:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case MyJsonParser.STU_EXAM_COMMENT:
                strKeys = new String[]{"uid", "schoolcode", "examid", "roomstar", "examinerstar", "saferstar", "commnet"};
                break;
            case MyJsonParser.STU_GET_EXAM_COMMENT:
                strKeys = new String[]{"uid", "schoolcode", "examid"};
                break;
            case MyJsonParser.STU_COMPLAIN_EXAM:
                strKeys = new String[]{"uid", "complaint_user", "examid", "complaint_desc"};
                break;
            case 3090:
                strKeys = new String[]{"uid"};
                break;
            case MyJsonParser.STU_HOURS_BUSINESS_HIS:
                strKeys = new String[]{"uid", "school_id", "page"};
                break;
            case MyJsonParser.STU_HOURS_PRICE:
                strKeys = new String[]{"subject"};
                break;
            case MyJsonParser.STU_EXAM_DUTY_LIST:
                strKeys = new String[]{"uid", "schoolcode", "examroomid"};
                break;
            case MyJsonParser.COACH_GET_TRAIN_HISTORY:
                strKeys = new String[]{"uid", "schoolcode", "page"};
                break;
            case MyJsonParser.COACH_TRAIN_SUM:
                strKeys = new String[]{"uid", "schoolcode", "starttime", "endtime"};
                break;
            case MyJsonParser.COACH_TRAIN_SUM_DETAIL:
                strKeys = new String[]{"uid", "schoolcode", "starttime", "endtime", "studentuid"};
                break;
            case MyJsonParser.COACH_TRAIN_SIGNATURE:
                strKeys = new String[]{"uid", "orderitemid"};
                break;
            case MyJsonParser.CHECK_CHECK_ORDER_EXAM:
                strKeys = new String[]{"studentid", "schoolcode", "uid", "pass"};
                break;
            case MyJsonParser.STU_ORDER_EXAM:
                strKeys = new String[]{"uid", "schoolcode", "examroomid", "examplancode"};
                break;
            case MyJsonParser.STU_MYEXAM:
                strKeys = new String[]{"uid", "schoolcode"};
                break;
            case MyJsonParser.STU_LOOK_SCHOOL_COMMENT:
                strKeys = new String[]{"uid", "schoolcode", "commentschoolcode"};
                break;
            case MyJsonParser.STU_SCHOOL_COMMENT:
                strKeys = new String[]{"uid", "schoolcode", "commentschoolcode", "skill", "environment", "car", "service",
                        "comment"};
                break;
            case MyJsonParser.STU_SCHOOL_COMPLAIN:
                strKeys = new String[]{"uid", "schoolcode", "schoolname", "complaint_user", "complaint_desc"};
                break;
            case MyJsonParser.STU_GET_EXAM_COMPLAIN:
            case MyJsonParser.STU_GET_SCHOOL_COMPLAIN:
                strKeys = new String[]{"uid"};
                break;
            case MyJsonParser.STU_WAITING_TRAINPAY:
                strKeys = new String[]{"uid", "page", "rows"};
                break;
            default:
                break;
        }

        // Routes are tested in this order with contains, not equals. A caller URL that merely
        // includes one of these strings, for example with a query appended, is routed the same
        // way.
        if (url.contains("http://school.example/trainsystem/trainscore/getKm1TrainStatus.shtml")) {
            // 请求当前科目一已训练时以及课程状态url
            if (strKeys.length == strings.length) {
                String strJsonRequestAll = "";
                // Joins pairs in strKeys order. For example, keys {identityCard, licenceCode} with
                // values {A, B} give "identityCard=A&licenceCode=B". Values are sent as given, so
                // they must not contain '&' or '='.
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
                // Mismatched lengths still call onParse, with an empty string, so the parser runs
                // even though nothing was posted.
                onParse("");
            }
        } else if (url.contains("http://203.0.113.10:8200/pixiu/sign/appStundentSignpara.shtml")) {
            // 服务器所需数据为非json格式，直接String拼接即可
            if(strKeys.length==strings.length){
                // Built the same way as the form body above; the whole body is logged before
                // posting.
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
                // A HashMap keeps no insertion order, so the JSON fields may not follow strKeys'
                // order. A repeated key would keep only its last value.
                Map<String, String> maps = new HashMap<>();
                for(int i=0;i<strKeys.length;i++){
                    maps.put(strKeys[i],strings[i]);
                }

                String mapToJsonStr = MakeJson.makeMapToJsonStr(maps);
                MyLog.v("yunxing", "GetMsgAction类map转换后json为：" + mapToJsonStr);

                MyLog.v("yunxing", "GetMsgAction类请求的全部json为：" + mapToJsonStr);
                // Bare JSON object body; unlike the platform route, the reply goes to onParse.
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
                onRawResult(reply);
            }else{
                MyLog.v("yunxing", "GetMsgAction数组长度不一致");
                onRawResult("");
            }
        } else {
            if (strKeys.length == strings.length) {
                Map<String, String> maps = new HashMap<>();
                for (int i = 0; i < strKeys.length; i++) {
                    maps.put(strKeys[i], strings[i]);
                }
                // Empty value arrays give "" here, so the wrapper becomes
                // {"datas":[],"authid":...}.
                String getJsonStr = MakeJson.makeMapToJsonStr(maps);
                // For example, key uid with value u1 gives {"datas":[{"uid":"u1"}],"authid":...}
                // before encoding.
                String getJsonStrAll = "{\"datas\":[" + getJsonStr + "],\"authid\":\"AUTH_ID_PLACEHOLDER\"}";
                // The parse type is appended to the URL as decimal text, for example base URL +
                // "12" for type 12. URLEncoder.encode(String) uses the platform default charset.
                String reply = HttpUtil.getContentByPost(url + mParseType, "content=" + URLEncoder.encode(getJsonStrAll));
                onParse(reply);
            } else {
                onParse("");
            }
        }
    }

    /**
     * Posts a single out_trade_no form field to the given URL with the value unescaped. The reply
     * always goes to onParse, even when empty.
     */
    public void getMsg(String url, String extsBase64) {
        String outputStr;

        String params = "out_trade_no=" + extsBase64;

        outputStr = HttpUtil.getContentByPost(url, params);

        onParse(outputStr);
    }

    /** 需要处理的内容写在这里，在get消息完后执行
     * */
    public abstract void onResult(String result);

    /**
     * Default hook for the platform services route. It forwards the reply unchanged to onResult,
     * so overriding it lets a subclass see raw replies first.
     */
    public void onRawResult(String result) {
        onResult(result);
    }

    /**
     * Creates a fresh MyJsonParser with this parse type for every reply. onResult is not called
     * from here, so results on these routes arrive only through what the parser does.
     */
    public void onParse(String result) {
        MyJsonParser pJson = new MyJsonParser(mParseType);
        pJson.parse(result);
    }

    /**
     * Does nothing for a null dialog or one already showing, so repeated calls do not stack show()
     * attempts.
     */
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

    /**
     * Called by GetMsgByNet on the caller's thread when no network is found. Exceptions from
     * Toast, such as on a thread without a Looper, are swallowed.
     */
    public void netUnConnect(Context context) {
        try {
            Toast.makeText(context, "网络未连接，请检查网络连接！",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}

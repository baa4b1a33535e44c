/*
 * Serializes a string map to a JSON object string with fastjson, logging the map size and the
 * output on every call.
 */
package com.QuareTo.integrate.control;

import com.QuareTo.integrate.MyLog;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class MakeJson {
    /** 请传入map类<字段，值>，返回生成的json字符串，map为空时返回空串
     * */
    public static String makeMapToJsonStr(Map<String, String> map) {
        String mapToJsonStr = "";
        if (map != null && map.size() != 0) {
            MyLog.v("yunxing", "MakeJson类makeMapToJsonStr方法收到map长度为：" + map.size());
            // For example, a map {uid=u1} gives {"uid":"u1"}.
            mapToJsonStr = JSON.toJSONString(map);
        } else {
            MyLog.v("yunxing", "MakeJson类makeMapToJsonStr方法收到map为null或者长度为0");
        }
        MyLog.v("yunxing", "MakeJson类makeMapToJsonStr方法返回数据为："+ mapToJsonStr);
        return mapToJsonStr;
    }
}

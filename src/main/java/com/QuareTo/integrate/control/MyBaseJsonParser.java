/*
 * Base helpers that read a field from a fastjson object, returning "" or 0 instead of null or an
 * exception when the field is absent or unparseable, or the object is null.
 */
package com.QuareTo.integrate.control;

import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSONObject;

public class MyBaseJsonParser{
	
	public String getJsonString(String key, JSONObject jsonObject) {
		String value = "";
		try {
			value = jsonObject.getString(key);
			if (!StringUtils.isNotEmpty(value)) {
				value = "";
			}
		} catch (Exception e) {
		}
		return value;
	}

	public int getJsonInt(String key, JSONObject jsonObject) {
		int value = 0;
		try {
			value = jsonObject.getIntValue(key);
		} catch (Exception e) {
		}

		return value;
	}

}

/*
 * Turns the first object of a datas array into a HoursBean, reading id, student_id, text_flag and
 * the total and remaining times as doubles; getResult returns that bean.
 */
package com.QuareTo.integrate.control;

import com.QuareTo.integrate.bean.HoursBean;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TrainHoursParse extends MyBaseJsonParser {
	// 消息实体
	private HoursBean hoursBean;

	public TrainHoursParse(JSONArray jsonArray){
		try {
			hoursBean = new HoursBean();
			// 只取第一条记录
			if (jsonArray.size() > 0) {
				JSONObject job = jsonArray.getJSONObject(0);
				hoursBean.setId( getJsonString("id", job));
				hoursBean.setStudent_id( getJsonString("student_id", job));
				String total_time =  getJsonString("total_time", job);
				// A missing or non-numeric total_time makes parseDouble throw. The catch then
				// leaves a non-null bean that holds only id and student_id.
				hoursBean.setTotal_time(Double.parseDouble(total_time));
				String remain_time =  getJsonString("remain_time", job);
				hoursBean.setRemain_time(Double.parseDouble(remain_time));
				String text_flag =  getJsonString("text_flag", job);
				hoursBean.setText_flag(text_flag);

			}
		} catch (Exception e) {
		}
	}


	public Object getResult() {
		return hoursBean;
	}
}

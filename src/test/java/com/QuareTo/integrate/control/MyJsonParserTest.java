/*
 * Feeds raw reply strings to MyJsonParser for two request kinds and checks the bean it builds, or
 * that it builds none when the reply reports failure; plain JUnit, with no Android runtime.
 */
package com.QuareTo.integrate.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.QuareTo.integrate.bean.HoursBean;
import com.QuareTo.integrate.bean.TrainFaceBean;

import org.junit.Test;

public class MyJsonParserTest {

	@Test
	public void trainInfoReplyGivesTheStudentsFaceBean() {
		MyJsonParser parser = new MyJsonParser(MyJsonParser.GET_TRAIN_INFO);
		parser.parse("{\"code\":\"1\",\"msg\":\"ok\",\"datas\":[{\"idcard\":\"410100199001011234\",\"subject\":\"1\","
				+ "\"name\":\"张三\",\"trainwebtimes\":\"12.5\",\"trainwebinvalidtimes\":\"0\",\"todaytimes\":\"30\"}]}");
		// The first datas record becomes the bean, with the string "12.5" read as the number 12.5.
		TrainFaceBean bean = (TrainFaceBean) parser.getmResultBean();
		assertEquals("410100199001011234", bean.getIdcard());
		assertEquals("张三", bean.getName());
		assertEquals(12.5, bean.getTrainwebtimes(), 0);
		assertEquals("30", bean.getTodaytimes());

		MyJsonParser noWebTimes = new MyJsonParser(MyJsonParser.GET_TRAIN_INFO);
		// A record lacking trainwebtimes and name still yields a bean.
		noWebTimes.parse("{\"code\":\"1\",\"datas\":[{\"idcard\":\"410100199001011234\",\"appfaceid\":\"F1\",\"todaytimes\":\"30\"}]}");
		assertEquals("F1", ((TrainFaceBean) noWebTimes.getmResultBean()).getAppfaceid());
	}

	@Test
	public void hoursReplyGivesTheFirstRecordAndFailuresGiveNoBean() {
		MyJsonParser parser = new MyJsonParser(MyJsonParser.STU_BUY_HOURS);
		parser.parse("{\"flag\":\"1\",\"datas\":[{\"id\":\"7\",\"student_id\":\"9\",\"total_time\":\"40\",\"remain_time\":\"12.5\"},"
				+ "{\"id\":\"8\",\"total_time\":\"1\",\"remain_time\":\"1\"}]}");
		// Only the first of the two records is used: 40 and 12.5, not the second's 1 and 1.
		HoursBean hours = (HoursBean) parser.getmResultBean();
		assertEquals(40, hours.getTotal_time(), 0);
		assertEquals(12.5, hours.getRemain_time(), 0);

		MyJsonParser failed = new MyJsonParser(MyJsonParser.STU_BUY_HOURS);
		failed.parse("{\"code\":\"0\",\"msg\":\"无学时\",\"datas\":[{\"total_time\":\"40\"}]}");
		// code "0" gives no bean even with datas present, while msg is still read.
		assertNull(failed.getmResultBean());
		assertEquals("无学时", failed.getMsg());
	}
}

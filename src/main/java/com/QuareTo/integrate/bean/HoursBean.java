/*
 * Holds a student's purchased hours as total and remaining doubles, plus an id, the student id and
 * a text flag; those last three have setters only, so they cannot be read back here.
 */
package com.QuareTo.integrate.bean;

/**
 * 学员购买的学时
 */
public class HoursBean {
	private String id;
	private String student_id;
	private double total_time;
	private double remain_time;
	private String text_flag;

	public void setId(String id) {
		this.id = id;
	}

	public void setStudent_id(String student_id) {
		this.student_id = student_id;
	}

	public double getTotal_time() {
		return total_time;
	}

	public void setTotal_time(double total_time) {
		this.total_time = total_time;
	}

	public double getRemain_time() {
		return remain_time;
	}

	public void setRemain_time(double remain_time) {
		this.remain_time = remain_time;
	}

	public void setText_flag(String text_flag) {
		this.text_flag = text_flag;
	}
}

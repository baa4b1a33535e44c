/*
 * Plain holder for the logged-in student's uid and icard; RegisterFace names the faces it
 * registers by the icard.
 */
package com.QuareTo.integrate.bean;

/**
 * 当前登陆的学员
 */
public class User {
	private String uid;
	private String icard;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getIcard() {
		return icard;
	}

	public void setIcard(String icard) {
		this.icard = icard;
	}
}

/*
 * Serializable data holder for one application entry: several codes, two URLs, sid/skey strings,
 * school details, a licence note and an icon resource id. Every field is read and written through
 * a plain getter and setter pair, with no validation or conversion.
 */
package com.QuareTo.integrate.bean;

import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so the JVM computes one from the class shape; adding or
 * removing a member changes it, and data serialized before the change can no longer be read back.
 */
public class AppBean  implements Serializable {
	/**
	 * The nine strings from here through skey start as empty strings rather than null.
	 */
	private String appcode = ""; // 应用编码
	private String recordcode = ""; // 应用分类编码
	private String weburl = ""; // 应用地址
	private String appname = ""; // 应用名称
	private String syscode = ""; // 学校编码
	private String durl = ""; // 加密地址
	private String auth = ""; // 是否授权
	private String sid = ""; // sid
	private String skey = ""; // skey
	/**
	 * schoolcode, schoolname and licence have no initializer, so they start null, unlike the
	 * strings above; callers must allow for null here.
	 */
	private String schoolcode;
	/**
	 * 应用的图标
	 */
	private int iconDrawable = 0;
	/**
	 * 学校名称
	 */
	private String schoolname;
	/**
	 * app的备注
	 */
	private String licence;

	public String getAppcode() {
		return appcode;
	}

	/**
	 * Each setter stores whatever it is given, null included, which replaces the empty default.
	 */
	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	public String getRecordcode() {
		return recordcode;
	}

	public void setRecordcode(String recordcode) {
		this.recordcode = recordcode;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getSyscode() {
		return syscode;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}

	public String getDurl() {
		return durl;
	}

	public void setDurl(String durl) {
		this.durl = durl;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSkey() {
		return skey;
	}

	public void setSkey(String skey) {
		this.skey = skey;
	}

	public String getSchoolcode() {
		return schoolcode;
	}

	public void setSchoolcode(String schoolcode) {
		this.schoolcode = schoolcode;
	}

	/**
	 * Returns 0 until a resource id is set; as a primitive int it can never be null.
	 */
	public int getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(int iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}
}

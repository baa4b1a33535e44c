/*
 * Plain holder for one photo record: record and train ids, an item code, a collection time, a
 * photo string, inscode and province, city and town area codes. No field has an initializer, so
 * each getter returns null until its setter has run.
 */
package com.QuareTo.integrate.bean;

public class TrainPhotobean {
	/**
	 * Unlike the other beans here, none of these fields defaults to an empty string.
	 */
	private String recordid;
	private String trainid;
	private String itemcode;
	private String collecttime;
	private String photo;
	private String inscode;
	private String areacodeprovince;
	private String areacodecity;
	private String areacodetown;

	/**
	 * The area-code accessors come first in the file but follow the same plain get/set pattern as
	 * the rest.
	 */
	public String getAreacodetown() {
		return areacodetown;
	}

	public void setAreacodetown(String areacodetown) {
		this.areacodetown = areacodetown;
	}

	public String getAreacodecity() {
		return areacodecity;
	}

	public void setAreacodecity(String areacodecity) {
		this.areacodecity = areacodecity;
	}

	public String getAreacodeprovince() {
		return areacodeprovince;
	}

	public void setAreacodeprovince(String areacodeprovince) {
		this.areacodeprovince = areacodeprovince;
	}

	public String getRecordid() {
		return recordid;
	}

	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}

	public String getTrainid() {
		return trainid;
	}

	public void setTrainid(String trainid) {
		this.trainid = trainid;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getCollecttime() {
		return collecttime;
	}

	public void setCollecttime(String collecttime) {
		this.collecttime = collecttime;
	}

	public String getPhoto() {
		return photo;
	}

	/**
	 * The photo is stored as a String, so it must already be text when it is set.
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getInscode() {
		return inscode;
	}

	public void setInscode(String inscode) {
		this.inscode = inscode;
	}
}

/*
 * Serializable record of one training or score entry: train id, item code, identity card, session,
 * start and end times, durations, and paired in/out face ids, times and photo ids, plus room type,
 * data type and finish status. Each field is a plain string with a getter and setter, and no logic
 * links them.
 */
package com.QuareTo.integrate.bean;

import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so the JVM derives one from the class members; adding or
 * removing a field changes it and breaks reading back data serialized earlier.
 */
public class TrainScoreBean implements Serializable {
    /**
     * Every field in this class starts as an empty string, not null, so a new instance serializes
     * with "" in each slot.
     */
    private String trainid = "";
    private String itemcode="";
    private String idcard = "";
    private String subject = "";
    private String starttime = "";
    private String endtime = "";
    /**
     * The duration is text, not a number, so callers parse it before doing arithmetic.
     */
    private String traintimes="";
    private String faceid="";

    /**
     * The roomtype accessors come before the field declaration, which is legal in Java; the field
     * still defaults to an empty string.
     */
    public String getRoomtype() {
        return roomtype;
    }

    public void setRoomtype(String roomtype) {
        this.roomtype = roomtype;
    }

    private String roomtype="";
  /**
   * intime, outtime, outfaceid, inphotoid and outphotoid form in/out pairs with faceid and the
   * photo ids, but nothing here enforces that both halves are set.
   */
  private  String intime="";
  private String outfaceid="";
    private String outtime="";
    private String datatype="";

    public String getIntime() {
        return intime;
    }

    public void setIntime(String intime) {
        this.intime = intime;
    }

    public String getOutfaceid() {
        return outfaceid;
    }

    public void setOutfaceid(String outfaceid) {
        this.outfaceid = outfaceid;
    }

    public String getOuttime() {
        return outtime;
    }

    public void setOuttime(String outtime) {
        this.outtime = outtime;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /**
     * inphotoid and outphotoid are declared further down; their initializers do not depend on each
     * other, so declaration order has no effect.
     */
    public String getInphotoid() {
        return inphotoid;
    }

    public void setInphotoid(String inphotoid) {
        this.inphotoid = inphotoid;
    }

    public String getOutphotoid() {
        return outphotoid;
    }

    public void setOutphotoid(String outphotoid) {
        this.outphotoid = outphotoid;
    }

    private String inphotoid="";

    public String getFinishtrainstatus() {
        return finishtrainstatus;
    }

    public void setFinishtrainstatus(String finishtrainstatus) {
        this.finishtrainstatus = finishtrainstatus;
    }

    private String outphotoid="";
    private String finishtrainstatus="";


    /**
     * photoid is a separate field from inphotoid and outphotoid, and each of the three is set on
     * its own.
     */
    public String getPhotoid() {
        return photoid;
    }

    public void setPhotoid(String photoid) {
        this.photoid = photoid;
    }

    private String photoid="";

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

	public String getIdcard() {
		return idcard;
	}

	/**
	 * Like every setter here, this stores null as given, which replaces the empty default.
	 */
	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getTraintimes() {
		return traintimes;
	}

	public void setTraintimes(String traintimes) {
		this.traintimes = traintimes;
	}

	public String getFaceid() {
		return faceid;
	}

	public void setFaceid(String faceid) {
		this.faceid = faceid;
	}
}

/*
 * Holds a device's school-entry time update: the serial, the entry time and a result string, with
 * JSON text from toString.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * 入校时间
 * 
 */
public class SHX520UpdateEnterCampusTime implements Serializable {

	private static final long serialVersionUID = -5118091397927091965L;

	
	//状态
	private String SHX520UpdateEnterCampusTimeResult;
	
	//设备号	
	private String Serialnumer;

	//入校时间
	private Date EnterTime;

	/**
	 * The field and its accessors use the name Serialnumer, and anything that binds by field name
	 * must match it exactly.
	 */
	public String getSerialnumer() {
		return Serialnumer;
	}

	public void setSerialnumer(String serialnumer) {
		Serialnumer = serialnumer;
	}

	public Date getEnterTime() {
		return EnterTime;
	}

	public void setEnterTime(Date enterTime) {
		EnterTime = enterTime;
	}


	public String getSHX520UpdateEnterCampusTimeResult() {
		return SHX520UpdateEnterCampusTimeResult;
	}

	public void setSHX520UpdateEnterCampusTimeResult(
			String sHX520UpdateEnterCampusTimeResult) {
		SHX520UpdateEnterCampusTimeResult = sHX520UpdateEnterCampusTimeResult;
	}

	@Override
	public String toString() {
		// Delegates to JSONHelper.toJSON, so the text depends on that helper.
		return JSONHelper.toJSON(this);
	}


	
}

/*
 * Holds a device's school-leave time update: the serial, the leave time and a result string.
 */
package com.elvilor.s520watch.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 出校时间
 * 
 */
public class SHX520UpdateLeaveCampusTime implements Serializable {

	private static final long serialVersionUID = 8155484210210896414L;

	//状态
	private String SHX520UpdateLeaveCampusTimeResult;
	
	//设备号
	private String Serialnumer;

	// 出校时间
	private Date LeaveTime;

	/**
	 * The accessors use the name Serialnumer, as in the entry-time class, and binding by field
	 * name must match it.
	 */
	public String getSerialnumer() {
		return Serialnumer;
	}

	public void setSerialnumer(String serialnumer) {
		Serialnumer = serialnumer;
	}

	public Date getLeaveTime() {
		return LeaveTime;
	}

	public void setLeaveTime(Date leaveTime) {
		LeaveTime = leaveTime;
	}

	/**
	 * There is no toString override here, so printing gives Object's default text, unlike the
	 * entry-time class.
	 */
	public String getSHX520UpdateLeaveCampusTimeResult() {
		return SHX520UpdateLeaveCampusTimeResult;
	}

	public void setSHX520UpdateLeaveCampusTimeResult(
			String sHX520UpdateLeaveCampusTimeResult) {
		SHX520UpdateLeaveCampusTimeResult = sHX520UpdateLeaveCampusTimeResult;
	}


	
	
}

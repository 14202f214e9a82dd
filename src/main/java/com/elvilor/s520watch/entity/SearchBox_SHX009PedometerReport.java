/*
 * Query parameters for step reports: device serial, start and end times, and an hour count,
 * rendered as JSON by toString.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * 查询计步用实体
 * 
 */
public class SearchBox_SHX009PedometerReport implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Serialnumber;
	public Date StartTime;
	public Date EndTime;
	/**
	 * The fields are public and also wrapped by accessors, so callers can set them either way.
	 */
	public int HourCount;
	
	public String getSerialnumber() {
		return Serialnumber;
	}
	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}
	public Date getStartTime() {
		return StartTime;
	}
	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}
	public Date getEndTime() {
		return EndTime;
	}
	public void setEndTime(Date endTime) {
		EndTime = endTime;
	}
	public int getHourCount() {
		return HourCount;
	}
	public void setHourCount(int hourCount) {
		HourCount = hourCount;
	}
	/**
	 * Static accessor for the fixed serialVersionUID, which is always 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
}

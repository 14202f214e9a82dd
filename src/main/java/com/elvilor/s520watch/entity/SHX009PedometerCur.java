/*
 * Holds the live step state of one device: its serial, step total, counting start time and last
 * update time, whether dynamic counting is on, and calorie, mile and stride values kept as
 * strings.
 */
package com.elvilor.s520watch.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 设备计步实时信息
 * 
 */
public class SHX009PedometerCur implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * get_id and set_id below have the same signatures as SqliteEntity's, though this class does
	 * not declare that interface.
	 */
	public String _id;
	
	//终端号
	public String Serialnumber;
	
	//步数
	public int value;
	
	//起始计步日期
	public Date StartTime;
	//更新时间
	public Date UDate;
	//是否打开了动态计步
	public boolean IsOpen;
	//千卡
	public String K;
	//英里
	public String Mi;
	//步长
	public String StrLength;
	
	public String get_id() {
		return _id;
	}
	public String getStrLength() {
		return StrLength;
	}
	public void setStrLength(String strLength) {
		StrLength = strLength;
	}
	public String getK() {
		return K;
	}
	public void setK(String k) {
		K = k;
	}
	public String getMi() {
		return Mi;
	}
	public void setMi(String mi) {
		Mi = mi;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String getSerialnumber() {
		return Serialnumber;
	}
	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public Date getUDate() {
		return UDate;
	}
	public void setUDate(Date uDate) {
		UDate = uDate;
	}
	public Date getStartTime() {
		return StartTime;
	}
	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}
	/**
	 * The boolean getter is named isIsOpen after the field IsOpen.
	 */
	public boolean isIsOpen() {
		return IsOpen;
	}
	public void setIsOpen(boolean isOpen) {
		IsOpen = isOpen;
	}
}

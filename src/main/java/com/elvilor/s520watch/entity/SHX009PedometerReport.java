/*
 * Holds one hourly step record: its time, step total, count of counting events, and mile, calorie
 * and stride values as strings. toString hands the whole object to JSONHelper.toJSON.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * 以小时为统计周期的计步数据结构
 * 
 */
public class SHX009PedometerReport implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//日期
	public Date Dt;
	//对应的计步数
	public int value;
	//计步次数
	public int Count;
	//英里
	public String Mi;
	//千卡
	public String K;
	//步长
	public String StrLength;
	
	public Date getDt() {
		return Dt;
	}
	public void setDt(Date dt) {
		Dt = dt;
	}
	/**
	 * value is the step total and Count is a separate tally; neither is derived from the other
	 * here.
	 */
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public int getCount() {
		return Count;
	}
	public void setCount(int count) {
		Count = count;
	}
	public String getMi() {
		return Mi;
	}
	public void setMi(String mi) {
		Mi = mi;
	}
	public String getK() {
		return K;
	}
	public void setK(String k) {
		K = k;
	}
	public String getStrLength() {
		return StrLength;
	}
	public void setStrLength(String strLength) {
		StrLength = strLength;
	}
	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
	
}

package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * An electronic fence of a watch.
 */
public class Device_Geography implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String Name;
	// 0 enter, 1 leave, 2 both
	private int Type;
	// "lat,lng;lat,lng;"
	private String Geography;
	private String Serialnumber;
	private Date CreateTime;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public String getGeography() {
		return Geography;
	}

	public void setGeography(String geography) {
		Geography = geography;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public void setCreateTime(Date createTime) {
		CreateTime = createTime;
	}

	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
}

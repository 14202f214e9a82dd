package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;

/**
 * A page request for one watch's records (SearchDevice_Geography).
 */
public class Device_GeographySearchOpt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Serialnumber;
	private int PageIndex;
	private int PageSize;

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		PageSize = pageSize;
	}

	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
}

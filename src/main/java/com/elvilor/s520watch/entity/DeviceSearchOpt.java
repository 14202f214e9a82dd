package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;

/**
 * Request "Opt" of GetDeviceList.
 */
public class DeviceSearchOpt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String LoginName;
	private boolean IncludLow;
	private int PageIndex;
	private int PageSize;

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public void setIncludLow(boolean includLow) {
		IncludLow = includLow;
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

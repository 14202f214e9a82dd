package com.elvilor.s520watch.entity;

/**
 * Request of SHX520SearchCOW (attendance records): a page plus month and year.
 */
public class SHX520SearchCOW extends Device_GeographySearchOpt {

	private static final long serialVersionUID = 1L;

	private int Month;
	private int DeptId;

	public void setMonth(int month) {
		Month = month;
	}

	public void setDeptId(int deptId) {
		DeptId = deptId;
	}
}

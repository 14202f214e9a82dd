package com.elvilor.s520watch.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A watch's details (answer of GetDeviceDetial).
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private SHX520Device_Config SHX520Device_Config;
	private Date OutDatetime;
	private double GF_Offset_Lat;
	private double GF_Offset_Lng;
	private int GF_Width;

	public SHX520Device_Config getSHX520Device_Config() {
		return SHX520Device_Config;
	}

	public Date getOutDatetime() {
		return OutDatetime;
	}

	public double getGF_Offset_Lat() {
		return GF_Offset_Lat;
	}

	public double getGF_Offset_Lng() {
		return GF_Offset_Lng;
	}

	public int getGF_Width() {
		return GF_Width;
	}
}

package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;

/**
 * A watch with its last position (row of GetDeviceList, answer of GetMobileDevicAndLocation).
 */
public class MobileDevicAndLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Serialnumber;
	private String DeviecName;
	private int DeviceTypeID;
	// 0 online, 1 offline
	private int DeviceOnLineState;
	private double OffsetLat;
	private double OffsetLng;
	// "yyyy-MM-dd HH:mm:ss"
	private String GpsTime;
	private String Address;
	// 1 GPS, otherwise base station
	private int Lty;
	// battery, in percent
	private short Electricity;

	public String getSerialnumber() {
		return Serialnumber;
	}

	public String getDeviecName() {
		return DeviecName;
	}

	public void setDeviecName(String deviecName) {
		DeviecName = deviecName;
	}

	public int getDeviceTypeID() {
		return DeviceTypeID;
	}

	public int getDeviceOnLineState() {
		return DeviceOnLineState;
	}

	public double getOffsetLat() {
		return OffsetLat;
	}

	public double getOffsetLng() {
		return OffsetLng;
	}

	public String getGpsTime() {
		return GpsTime;
	}

	public String getAddress() {
		return Address;
	}

	public int getLty() {
		return Lty;
	}

	public short getElectricity() {
		return Electricity;
	}

	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
}

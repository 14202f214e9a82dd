/*
 * Pairs a device's online state with its last location for a single address query.
 */
package com.elvilor.s520watch.entity;

import java.io.Serializable;

/**
 * 获取当前用户所有终端信息(地址)
 * 
 */
public class SHX520SigleAddressQueryResult implements Serializable{

	private static final long serialVersionUID = -2656453831956652089L;

	// -1 未初始化，0 不在线，1 在线
	private int DeviceOnlineState = -1;
	
	// 位置对象
	private LastLocation Location;

	/**
	 * Returns -1 until setDeviceOnlineState is called, which tells unset apart from offline (0).
	 */
	public int getDeviceOnlineState() {
		return DeviceOnlineState;
	}

	public void setDeviceOnlineState(int deviceOnlineState) {
		DeviceOnlineState = deviceOnlineState;
	}

	/**
	 * Null until setLocation is called.
	 */
	public LastLocation getLocation() {
		return Location;
	}

	public void setLocation(LastLocation location) {
		Location = location;
	}

}

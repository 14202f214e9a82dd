/*
 * Holds a device rename: the serial, the new name and a result string, with toString giving JSON
 * through JSONHelper.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;

/**
 * 修改设备名称
 * 
 */
public class UpdateDeviceName implements Serializable {

	private static final long serialVersionUID = 8895376296219484350L;
	
	//终端号
	private String Serialnumber;
	
	//设备名称
	private String DeviceName;
	
	//返回结果
	private String UpdateDeviceNameResult;

	public String getSerialnumber() {
		return Serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	/**
	 * The result text is stored as given; nothing here checks or interprets its value.
	 */
	public String getUpdateDeviceNameResult() {
		return UpdateDeviceNameResult;
	}

	public void setUpdateDeviceNameResult(String updateDeviceNameResult) {
		UpdateDeviceNameResult = updateDeviceNameResult;
	}

	@Override
	public String toString() {
		return JSONHelper.toJSON(this);
	}
}

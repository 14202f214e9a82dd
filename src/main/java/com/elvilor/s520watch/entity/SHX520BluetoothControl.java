/*
 * Carries the watch's Bluetooth enable setting: the device serial, a result string and a boolean
 * flag.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;

/**
 * 手表是否开启蓝牙使能设置
 * 
 */
public class SHX520BluetoothControl implements Serializable {

	private static final long serialVersionUID = -173579470208329956L;

	// 终端号
	private String Serialnumber;

	// 状态
	private String SHX520BluetoothControlResult;

	// true 成功，false失败
	private boolean flag;

	

	/**
	 * flag and the result string are set independently; nothing here keeps them consistent.
	 */
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getSerialnumber() {
		return Serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public String getSHX520BluetoothControlResult() {
		return SHX520BluetoothControlResult;
	}

	public void setSHX520BluetoothControlResult(
			String sHX520BluetoothControlResult) {
		SHX520BluetoothControlResult = sHX520BluetoothControlResult;
	}

	@Override
	public String toString() {
		// The output is whatever JSONHelper.toJSON builds from this object.
		return JSONHelper.toJSON(this);
	}

}

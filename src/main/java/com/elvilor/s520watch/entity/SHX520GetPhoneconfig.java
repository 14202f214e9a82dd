/*
 * An empty serializable type that declares nothing beyond its serialVersionUID.
 */
package com.elvilor.s520watch.entity;

import java.io.Serializable;

/**
 * 获取终端绑定的手机信息
 * 
 */
public class SHX520GetPhoneconfig implements Serializable {

	private static final long serialVersionUID = -7400102620173883519L;
	
}

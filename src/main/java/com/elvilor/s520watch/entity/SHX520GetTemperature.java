package com.elvilor.s520watch.entity;

import java.io.Serializable;

/**
 * A measured temperature (answer of SHX520GetTemperature).
 */
public class SHX520GetTemperature implements Serializable {

	private static final long serialVersionUID = 1L;

	// hundredths of a degree
	private double Value;
	private String Desc;
	private boolean IsNormal;

	public double getValue() {
		return Value;
	}

	public String getDesc() {
		return Desc;
	}

	public boolean isIsNormal() {
		return IsNormal;
	}
}

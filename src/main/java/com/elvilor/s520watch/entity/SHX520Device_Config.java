package com.elvilor.s520watch.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A watch's settings (nested in Device; also the answer of GetSHX520_Config).
 */
public class SHX520Device_Config implements Serializable {

	private static final long serialVersionUID = 1L;

	private int WorkMode;
	// father, mother, SOS and listen-in numbers
	private String ButtonNo1;
	private String ButtonNo2;
	private String SOSNo;
	private String ListenNo;
	// call firewall, "true" when on
	private String Fanghuoqiang;
	private boolean IsPerdometerRunning;
	private int TargetStepCount;
	private int FinishStepCount;
	private String Reward;
	private Date EnterCampusTime;
	private Date LeaveCampusTime;
	private String CowNoti;
	private String FRIDState;
	private String BluetoothState;
	// hundredths of a degree, 0 = none
	private double Temperature;
	private boolean IsTemperatureTest;

	public int getWorkMode() {
		return WorkMode;
	}

	public String getButtonNo1() {
		return ButtonNo1;
	}

	public String getButtonNo2() {
		return ButtonNo2;
	}

	public String getSOSNo() {
		return SOSNo;
	}

	public String getListenNo() {
		return ListenNo;
	}

	public String getFanghuoqiang() {
		return Fanghuoqiang;
	}

	public boolean getIsPerdometerRunning() {
		return IsPerdometerRunning;
	}

	public int getTargetStepCount() {
		return TargetStepCount;
	}

	public int getFinishStepCount() {
		return FinishStepCount;
	}

	public String getReward() {
		return Reward;
	}

	public Date getEnterCampusTime() {
		return EnterCampusTime;
	}

	public Date getLeaveCampusTime() {
		return LeaveCampusTime;
	}

	public String getCowNoti() {
		return CowNoti;
	}

	public String getFRIDState() {
		return FRIDState;
	}

	public String getBluetoothState() {
		return BluetoothState;
	}

	public double getTemperature() {
		return Temperature;
	}

	public boolean isIsTemperatureTest() {
		return IsTemperatureTest;
	}
}

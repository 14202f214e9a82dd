package com.elvilor.s520watch.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A watch's alarm clocks (SHX520Getalarmclock / SHX5200SetAlarmclock); _id is the serial.
 */
public class SHX520Alarmclock implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private List<SHX520AlarmClockEntity> SHX520AlarmClockEntity;

	public void set_id(String _id) {
		this._id = _id;
	}

	public List<SHX520AlarmClockEntity> getSHX520AlarmClockEntity() {
		return SHX520AlarmClockEntity;
	}

	public void setSHX520AlarmClockEntity(List<SHX520AlarmClockEntity> sHX520AlarmClockEntity) {
		SHX520AlarmClockEntity = sHX520AlarmClockEntity;
	}

	public static class SHX520AlarmClockEntity implements Serializable {

		private static final long serialVersionUID = 1L;

		// hour
		private int H;
		// minute
		private int S;
		// 0 off, 1 on
		private int Mode;
		// slot, from 1
		private int Index;

		public int getH() {
			return H;
		}

		public void setH(int h) {
			H = h;
		}

		public int getS() {
			return S;
		}

		public void setS(int s) {
			S = s;
		}

		public int getMode() {
			return Mode;
		}

		public void setMode(int mode) {
			Mode = mode;
		}

		public void setIndex(int index) {
			Index = index;
		}
	}
}

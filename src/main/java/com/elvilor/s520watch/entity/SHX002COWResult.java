/*
 * Holds one status record and a count, and turns a status event into a localized message. The
 * nested SHX002COW carries the event fields. Its static getLocalStateData does not use those
 * fields; it works only from a JSON string and a time. It picks a device label and a time format
 * from the app's current locale, builds a title and text by event type and state, and returns them
 * in a JSONObject. It reads the shared current device and the stored config, so its output depends
 * on what the app has set there.
 */
package com.elvilor.s520watch.entity;

import android.content.res.Resources;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.JSONHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SHX002COWResult implements Serializable{

	/**
	 * 报读服务实体
	 * 序列化
	 */
	private static final long serialVersionUID = 506602884136469378L;
	public SHX002COW SHX002COW;
	/**
	 * count has no link to SHX002COW in this code and changes only through setCount.
	 */
	private int count;
	
	public SHX002COW getSHX002COW() {
		return SHX002COW;
	}
	public void setSHX002COW(SHX002COW sHX002COW) {
		SHX002COW = sHX002COW;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		// The text is whatever JSONHelper.toJSON builds from this object.
		return JSONHelper.toJSON(this);
	}
	
	public static class SHX002COW implements Serializable{
		
		/**
		 * 状态数据实体
		 * 序列化
		 */
		private static final long serialVersionUID = -7655872787972390544L;

		private int Type;
		private String _id;
		private String Serialnumber;
		private Date Time;
		private String State;
		private String Code;
		private String Ty;
		
		/**
		 * 获取本地语言的中文描述状态文本
		 * @param jsonStr_state 事件对象字符串
		 * @param time 时间
		 * @return 'isWarn'为是否属于预警(如迟到早退) 'context'为文本描述
		 */
		public static JSONObject getLocalStateData(String jsonStr_state, Date time) {
			// Stays null if the string cannot be parsed or lacks Type or State, because the
			// exception fires before the object is created; the caller then gets null.
			JSONObject language_pack = null;
			try {
				JSONObject jo = new JSONObject(jsonStr_state);
				int type = jo.getInt("Type");
				String state = jo.getString("State");
				String title = null;
				boolean isWarn = false;
				String context = null;
				
				language_pack = new JSONObject();
				Resources res = ManbuApplication.getInstance().getResources();
				String language = res.getConfiguration().locale.getLanguage();
				String country = res.getConfiguration().locale.getCountry();
				// Only the language decides Chinese or not, and the country is checked afterwards.
				// So language en with country CN still takes the English branch, and zh with any
				// country but CN gets traditional characters.
				boolean isChina = "zh".equals(language);
				boolean isLanguage_Simplified_Chinese = "CN".equals(country);
				// The brackets survive the replace below, so a device named Tom gives "[Tom]".
				// With no current device and no stored serial, the label stays "[unknow]".
				String name = "[unknow]";
				
				// With no current device, falls back to the serial saved in config, prefixed by a
				// word for the language; serial 123 in English gives "[Device 123]".
				if (ManbuConfig.CurDevice == null) {
					String ser = ManbuConfig.getFromConfig(
							ManbuApplication.getInstance(),
							"Serialnumber", String.class);
					String s = "";
					if (!isChina) {
						s = "Device ";
					} else if (isLanguage_Simplified_Chinese) {
						s = "设备";
					} else {
						s = "設備";
					}
					if (ser != null)
						name = name.replace("unknow", s + ser);
				} else {
					name = name.replace("unknow", ManbuConfig.CurDevice.getDeviecName());
				}
				// Follows the same language split as the label: a colon pattern for non-Chinese,
				// and hour and minute characters for Chinese.
				String timeString = null;
				if (!isChina) {
					timeString = DateUtil.format("HH:mm", time);
				} else if (isLanguage_Simplified_Chinese) {
					timeString = DateUtil.format("HH时mm分", time);
				} else {
					timeString = DateUtil.format("HH時mm分", time);
				}
				// Types 1 and 2 are checked against the state string, while types 3 and 4 ignore
				// it. For any unmatched type or state, title and context stay null and isWarn
				// stays false.
				switch (type) {
				case 1:
					if ("正常".equals(state)) {
						// Normal arrival takes element 0 of check_recorder_title; normal departure
						// in case 2 takes element 1.
						title = res.getStringArray(R.array.check_recorder_title)[0]; 
						if (isChina) {
							// Chinese puts the time before the phrase with no spaces, as
							// "[Tom]在08时05分" followed by the string. English appends " At " and
							// the time after the phrase.
							context = name + "在" + timeString + res.getString(R.string.into_school_normal);
						} else {
							context = name + " " + res.getString(R.string.into_school_normal) + " At " + timeString;
						}
					} else if ("迟到".equals(state)) {
						title = res.getString(R.string.come_late);
						// isWarn becomes true only for the late and leave-early states.
						isWarn = true;
						if (isChina) {
							context = name + "在" + timeString + res.getString(R.string.come_late);
						} else {
							context = name + " " + res.getString(R.string.come_late) + " At " + timeString;
						}
					}
					break;
				case 2:
					if ("正常".equals(state)) {
						title = res.getStringArray(R.array.check_recorder_title)[1]; 
						if (isChina) {
							context = name + "在" + timeString + res.getString(R.string.leave_school_normal);
						} else {
							context = name + " " + res.getString(R.string.leave_school_normal) + " At " + timeString;
						}
					} else if ("早退".equals(state)) {
						title = res.getString(R.string.leave_early);
						isWarn = true;
						if (isChina) {
							context = name + "在" + timeString + res.getString(R.string.leave_early);
						} else {
							context = name + " " + res.getString(R.string.leave_early) + " At " + timeString;
						}
					}
					break;
				case 3:
					title = res.getString(R.string.get_on_bus);
					if (isChina) {
						context = name + "在" + timeString + res.getString(R.string.get_on_bus);
					} else {
						context = name + " " + res.getString(R.string.get_on_bus) + " At " + timeString;
					}
					break;
				case 4:
					title = res.getString(R.string.get_off_bus);
					if (isChina) {
						context = name + "在" + timeString + res.getString(R.string.get_off_bus);
					} else {
						context = name + " " + res.getString(R.string.get_off_bus) + " At " + timeString;
					}
					break;
				default:
					break;
				}
				// In org.json, putting a null value removes that key, so for unmatched events the
				// result holds only isWarn and type.
				language_pack.put("isWarn", isWarn);
				language_pack.put("title", title);
				language_pack.put("context", context);
				language_pack.put("type", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return language_pack;
		}
		
		public int getType() {
			return Type;
		}
		public void setType(int type) {
			Type = type;
		}
		public String get_id() {
			return _id;
		}
		public void set_id(String _id) {
			this._id = _id;
		}
		public String getSerialnumber() {
			return Serialnumber;
		}
		public void setSerialnumber(String serialnumber) {
			Serialnumber = serialnumber;
		}
		public Date getTime() {
			return Time;
		}
		public void setTime(Date time) {
			Time = time;
		}
		public String getState() {
			return State;
		}
		public void setState(String state) {
			State = state;
		}
		public String getCode() {
			return Code;
		}
		public void setCode(String code) {
			Code = code;
		}
		public String getTy() {
			return Ty;
		}
		public void setTy(String ty) {
			Ty = ty;
		}
	}
}

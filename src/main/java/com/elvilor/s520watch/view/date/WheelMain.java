package com.elvilor.s520watch.view.date;

import android.view.View;
import android.widget.NumberPicker;

import com.elvilor.s520watch.R;

import java.util.Calendar;

/**
 * Drives the wheels of R.layout.timepicker: year, month, day and, when asked for, hour and
 * minute. getTime gives "y-M-d H:m" with a 1-based month.
 */
public class WheelMain {

	public int screenheight;
	private final View view;
	private final boolean hasSelectTime;
	private NumberPicker wv_year, wv_month, wv_day, wv_hours, wv_mins;

	public WheelMain(View view) {
		this(view, false);
	}

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/** month is 0-based, as Calendar.MONTH. */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		wv_year = wheel(R.id.timepicker_year, 1970, 2100, year);
		wv_month = wheel(R.id.timepicker_month, 1, 12, month + 1);
		wv_day = wheel(R.id.timepicker_day, 1, 31, day);
		wv_hours = wheel(R.id.timepicker_hour, 0, 23, hour);
		wv_mins = wheel(R.id.timepicker_min, 0, 59, minute);
		int shown = hasSelectTime ? View.VISIBLE : View.GONE;
		wv_hours.setVisibility(shown);
		wv_mins.setVisibility(shown);
		NumberPicker.OnValueChangeListener monthDays = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		wv_year.setOnValueChangedListener(monthDays);
		wv_month.setOnValueChangedListener(monthDays);
		updateDays();
	}

	public String getTime() {
		return wv_year.getValue() + "-" + wv_month.getValue() + "-" + wv_day.getValue() + " "
				+ wv_hours.getValue() + ":" + wv_mins.getValue();
	}

	private NumberPicker wheel(int id, int min, int max, int value) {
		NumberPicker p = (NumberPicker) view.findViewById(id);
		p.setMinValue(min);
		p.setMaxValue(max);
		p.setValue(value);
		return p;
	}

	/** Keeps the day wheel within the chosen month. */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}

package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history route from the menu, replayed over a chosen time range. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRouteTest {

	private Phone phone;
	private AMap map;

	/** Sets the time field to now + minutes on its wheels. */
	private void pick(int field, int minutes) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		phone.tap(field);
		int[] wheels = { R.id.timepicker_year, R.id.timepicker_month, R.id.timepicker_day, R.id.timepicker_hour, R.id.timepicker_min };
		int[] values = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE) };
		for (int i = 0; i < 5; i++) {
			((NumberPicker) phone.view(wheels[i])).setValue(values[i]);
		}
		phone.tap(android.R.id.button1);
	}

	/** The route drawn so far: the points of its line, or the marker's point alone. */
	private List<LatLng> route() {
		if (!map.getPolylines().isEmpty()) {
			return map.getPolylines().get(0).getPoints();
		}
		return map.getMarkers().isEmpty() ? List.of() : List.of(map.getMarkers().get(0).getPosition());
	}

	@Test
	public void replaysTheChosenRange() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 4);
		phone.run(1000);
		map = ((MapView) ((ViewGroup) phone.view(R.id.view_map)).getChildAt(0)).getMap();

		// the seeded trace runs from 290 to 12 minutes ago
		phone.tap(R.id.imageButton_setting);
		pick(R.id.txt_end_time, -300);
		phone.tap(R.id.btn_select_time_ok);
		assertTrue(phone.waitFor(() -> phone.screen().contains(phone.app.getString(R.string.no_data_current_time))));

		phone.tap(R.id.imageButton_setting);
		pick(R.id.txt_start_time, -280);
		pick(R.id.txt_end_time, 1);
		phone.tap(R.id.btn_select_time_ok);
		JSONArray trace = Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONArray("Trace");
		List<LatLng> expected = new ArrayList<LatLng>();
		long replayed = 0;
		for (int i = 1; i < trace.length(); i++) {
			expected.add(new LatLng(trace.getJSONArray(i).getDouble(1), trace.getJSONArray(i).getDouble(2)));
			List<LatLng> drawn = new ArrayList<LatLng>(expected);
			assertTrue("point " + i, phone.waitFor(() -> route().equals(drawn)));
			if (replayed == 0 && i == 1) {
				// full speed
				((SeekBar) phone.view(R.id.SeekBat_PlaySpeed)).setProgress(100);
			} else if (replayed == 0 && i == 4) {
				// paused: no point while time passes
				phone.tap(R.id.Btn_Play);
				phone.run(10000);
				assertEquals(drawn, route());
				phone.tap(R.id.Btn_Play);
			} else if (replayed == 0 && i == 6) {
				// replay: from the first point again
				replayed = System.currentTimeMillis();
				phone.tap(R.id.btn_revPlay);
				expected.clear();
				i = 0;
			}
		}
		assertTrue(phone.waitFor(() -> !phone.view(R.id.Btn_Play).isShown()));
		assertTrue(phone.text(R.id.progress_text).endsWith("100%"));
		// at full speed a point every 0.2 s instead of 1.2 s
		assertTrue(System.currentTimeMillis() - replayed < 6000);
	}

	@After
	public void close() {
		phone.close();
	}
}

/*
 * Opens the pedometer page from the sliding menu and checks the live values that the app polls
 * from the WatchServer's Steps state. It also checks start and stop and reset, and the day, week
 * and month reports paged with the arrows, including empty reports of an offline watch and the
 * first and last page limits. Each test builds its own Phone and logs in before acting, and the
 * shared close ends it.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pedometer page from the menu, its live values, switches and reports. */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {

	private Phone phone;

	/** The report page's count, kcal, time and distance (the hidden live page has the same ids). */
	private String report() {
		// The live page and the report page share ids, so the parent of the count view that
		// Phone.view finds (the topmost shown) marks the page, and the four values are read from
		// that page.
		View page = (View) phone.view(R.id.tv_passomerter_count).getParent();
		String s = "";
		for (int id : new int[] { R.id.tv_passomerter_count, R.id.tv_reliang_value, R.id.tv_time_value, R.id.tv_mil_count }) {
			s += " " + ((TextView) page.findViewById(id)).getText();
		}
		return s.trim();
	}

	@Test
	public void liveStepsSwitchesAndReports() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 1);
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 8);
		phone.run(1000);
		assertEquals("计步", phone.text(R.id.textView_title));
		assertFalse(phone.view(R.id.imageButton_setting).isShown());
		// Live values come from a server poll, so the test waits until the count leaves its
		// initial 0.
		phone.waitFor(() -> !phone.text(R.id.tv_passometer_count).equals("0"));
		assertEquals("3260 163 31 2.28", phone.text(R.id.tv_passometer_count) + " " + phone.text(R.id.tv_reliang_value) + " "
				+ phone.text(R.id.tv_time_value) + " " + phone.text(R.id.tv_mil_value));
		// This is the server's live Steps object; the lambdas below read the flags the app's calls
		// change in it.
		JSONObject steps = Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONObject("Steps");
		phone.tap(R.id.btn_start);
		// start's reply first, so the watch gets start, then stop
		phone.waitFor(() -> phone.screen().contains("[toast] 0"));
		phone.tap(R.id.btn_start);
		// The second tap sends stop, which leaves the server's IsOpen flag false.
		assertTrue(phone.waitFor(() -> !steps.optBoolean("IsOpen")));
		phone.tap(R.id.img_refresh);
		// Refresh resets the server's step count to 0.
		assertTrue(phone.waitFor(() -> steps.optInt("value") == 0));
		// the watch walks on; the page follows at its next poll (every 20 s)
		synchronized (Phone.server()) {
			steps.put("value", 120).put("K", "6").put("Mi", "0.08").put("StrLength", "2");
		}
		// Up to three waits of about 10 s each cover the page's 20 s poll period; the loop body is
		// empty because the condition does the work.
		for (int i = 0; i < 3 && !phone.waitFor(() -> phone.text(R.id.tv_passometer_count).equals("120")); i++) {
		}
		assertEquals("120 6 2 0.08", phone.text(R.id.tv_passometer_count) + " " + phone.text(R.id.tv_reliang_value) + " "
				+ phone.text(R.id.tv_time_value) + " " + phone.text(R.id.tv_mil_value));

		phone.tap(R.id.pedometer_result);
		phone.run(1000);
		// The day report starts at all zeros; each right arrow moves to another day with its own
		// totals.
		assertEquals("0 0 0 0", report());
		phone.tap(R.id.iv_right);
		assertEquals("6230 311.5 58 4.36", report());
		phone.tap(R.id.iv_right);
		assertEquals("7105 355.25 66 4.97", report());
		phone.tap(R.id.btn_week);
		phone.run(1000);
		assertEquals("38092 1904.6 353 26.66", report());
		phone.tap(R.id.iv_right);
		assertEquals("13260 663 123 9.28", report());
		phone.tap(R.id.iv_right);
		// Paging past the last week shows the app's last_page string.
		assertTrue(phone.waitFor(() -> phone.screen().contains(phone.app.getString(R.string.last_page))));
		phone.tap(R.id.btn_month);
		phone.run(1000);
		assertEquals("51352 2567.6 476 35.94", report());
	}

	@Test
	public void offlineWatchWithAnEmptyReport() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.pickWatch(1);
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 8);
		phone.run(1000);
		assertEquals("0", phone.text(R.id.tv_passometer_count));
		phone.tap(R.id.btn_start);
		// The offline watch answers start with code 1, shown as the toast text.
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 1")));
		phone.tap(R.id.pedometer_result);
		phone.run(1000);
		phone.tap(R.id.btn_week);
		phone.run(1000);
		assertEquals("0 0 0 0", report());
		phone.tap(R.id.iv_left);
		// Paging left from the first week shows first_page and keeps the empty totals.
		assertTrue(phone.waitFor(() -> phone.screen().contains(phone.app.getString(R.string.first_page))));
		assertEquals("0 0 0 0", report());
	}

	@After
	public void close() {
		phone.close();
	}
}

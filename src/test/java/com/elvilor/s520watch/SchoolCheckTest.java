/*
 * Checks attendance against the test server: records grouped by day, the refresh pull, the
 * placeholder when there are none, the school times and their two switches, and the watch's alarm
 * clocks. The Phone starts logged out, so a test can change the server's watch state before
 * logging in. called then searches the server's recorded calls to prove what was sent, and screen
 * text or switch states prove what was shown.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvilor.s520watch.view.SwitchView;

import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Attendance records, school times and switches, the watch's alarm clocks. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCheckTest {

	private Phone phone;

	@Before
	public void open() throws Exception {
		phone = new Phone();
	}

	private static JSONObject watch() throws Exception {
		// The server's stored state for the logged-in watch; changes to it go under the server's
		// lock.
		return Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN);
	}

	private static boolean called(String op, String params) {
		// Matches on the parameters' JSON text, so an empty string matches any call of that
		// operation.
		return Phone.server().getCalls().stream().anyMatch(c -> c.optString("Op").equals(op) && c.optJSONObject("Params").toString().contains(params));
	}

	/** Menu -> attendance records, once they are fetched. */
	private void openAttendance() throws Exception {
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 1);
		// The page is ready only once the records have been fetched and the "迟到" entry is shown.
		assertTrue(phone.waitFor(() -> called("SHX520SearchCOW", "") && phone.screen().contains("迟到")));
	}

	/** The attendance page's settings button -> school times, once they are shown. */
	private void openTimes(String enter) throws Exception {
		phone.tap(R.id.imageButton_setting);
		assertTrue(phone.waitFor(() -> phone.screen().contains(enter)));
	}

	private void pick(int hour, int minute) throws Exception {
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		phone.tap(android.R.id.button1);
	}

	private boolean on(View v, int id) {
		return ((SwitchView) v.findViewById(id)).getSwitchStatus();
	}

	@Test
	public void recordsGroupedByDayWithIcons() throws Exception {
		openAttendance();
		String screen = phone.screen();
		Set<String> days = new LinkedHashSet<String>();
		JSONArray cow = watch().getJSONArray("Attendance");
		for (int i = 0; i < cow.length(); i++) {
			// Strips every non-digit, for example "/Date(1700000000000)/" becomes 1700000000000
			// ms.
			long ms = Long.parseLong(cow.getJSONObject(i).getString("Time").replaceAll("\\D", ""));
			days.add("考勤记录   " + new SimpleDateFormat("EEE MMM dd", Locale.ENGLISH).format(ms));
		}
		// Splitting on the header text gives one more part than there are headers, so the day
		// count must equal the number of distinct days.
		assertEquals(screen, days.size(), screen.split("考勤记录   ").length - 1);
		for (String day : days) {
			assertTrue(day + "\n" + screen, screen.contains(day));
		}
		assertTrue(screen, screen.indexOf("按时离校") < screen.indexOf("迟到"));
		assertTrue(screen, screen.contains("16:35"));
		ListView list = phone.view(R.id.listview_checkrecorder);
		Set<String> icons = new LinkedHashSet<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textView_expandlistview_title);
			if (title != null && title.getText().toString().matches("按时离校|迟到")) {
				ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.imageView_expandlistview_pic);
				// Late records carry the warning icon, on-time leaves the leaving icon.
				assertEquals(title.getText().equals("迟到") ? R.drawable.kq_warn : R.drawable.kq_out, shadowOf(icon.getDrawable()).getCreatedFromResId());
				icons.add(title.getText().toString());
			}
		}
		assertEquals(2, icons.size());
		// With records present the placeholder stays hidden.
		assertFalse(phone.view(R.id.layout_check).isShown());
	}

	@Test
	public void aRefreshShowsTheDayOfANewRecord() throws Exception {
		openAttendance();
		synchronized (Phone.server()) {
			watch().getJSONArray("Attendance").put(new JSONObject().put("_id", "cow-7").put("Type", 1).put("Time", "/Date(" + System.currentTimeMillis() + ")/")
					.put("State", "正常").put("Code", "0A1B2C3D").put("Ty", "进入"));
		}
		// Pulls the list down 400 px to start a refresh.
		phone.swipe(R.id.refresh_view, 400);
		String today = "考勤记录   " + new SimpleDateFormat("EEE MMM dd", Locale.ENGLISH).format(System.currentTimeMillis());
		assertTrue(phone.screen(), phone.waitFor(() -> phone.screen().contains(today)));
	}

	@Test
	public void aDayWithoutRecordsLeavesTheNextDaysRowsUnderTheirHeader() throws Exception {
		synchronized (Phone.server()) {
			// The higher index goes first, so removing it leaves index 2 on the same record.
			watch().getJSONArray("Attendance").remove(3);
			watch().getJSONArray("Attendance").remove(2);
		}
		openAttendance();
		phone.tapItem(R.id.listview_checkrecorder, 3);
		assertTrue(phone.screen(), phone.screen().contains("按时到校"));
	}

	@Test
	public void noRecordsShowsThePlaceholder() throws Exception {
		synchronized (Phone.server()) {
			watch().put("Attendance", new JSONArray());
		}
		phone.logIn();
		phone.tap(R.id.button_calendar_slidingmap);
		assertTrue(phone.waitFor(() -> called("SHX520SearchCOW", "")));
		phone.run(500);
		assertTrue(phone.view(R.id.layout_check).isShown());
		assertTrue(phone.screen().contains("暂无考勤记录"));
	}

	@Test
	public void schoolTimesAndSwitchesAreSentAndShownNextTime() throws Exception {
		openAttendance();
		openTimes("07:50");
		assertTrue(phone.screen().contains("16:30"));
		View page = phone.current().findViewById(R.id.layout_fragment_listitem);
		// Switch states load after the times, so the test waits for the second switch.
		phone.waitFor(() -> on(phone.current().findViewById(R.id.layout_fragment_listitem), R.id.switch_two));
		assertTrue(on(page, R.id.switch_first) && on(page, R.id.switch_two));
		phone.tap(R.id.layout_enter);
		pick(8, 5);
		phone.tap(R.id.layout_leave);
		pick(17, 10);
		phone.tap(R.id.switch_first);
		phone.tap(R.id.switch_two);
		// Both switches off are sent as type "00" for notices and Flag false for RFID.
		assertTrue(phone.waitFor(() -> called("SHX520UpdateEnterCampusTime", "\"EnterTime\":\"08:05\"")
				&& called("SHX520UpdateLeaveCampusTime", "\"LeaveTime\":\"17:10\"") && called("SHX520CowNotiControl", "\"type\":\"00\"")
				&& called("SHX520RFIDControl", "\"Flag\":false")));

		phone.tap(R.id.imageButton_return);
		openTimes("08:05");
		assertTrue(phone.screen().contains("17:10"));
		page = phone.current().findViewById(R.id.layout_fragment_listitem);
		assertFalse(on(page, R.id.switch_first) || on(page, R.id.switch_two));
	}

	@Test
	public void anEditedAlarmIsSavedAndListedNextTime() throws Exception {
		openAttendance();
		openTimes("07:50");
		phone.tap(R.id.layout_setting_alarm);
		assertTrue(phone.waitFor(() -> phone.screen().contains("06:50\n12:30\n21:00")));
		ListView list = phone.view(R.id.listView_settingalarm);
		// The second alarm starts switched off, and it is the one edited next.
		assertFalse(on(list.getChildAt(1), R.id.switch_alarm));
		phone.tapItem(R.id.listView_settingalarm, 1);
		phone.tap(R.id.textview_alarm_times);
		pick(13, 45);
		phone.tap(R.id.switchView_alarm);
		phone.tap(android.R.id.button1);
		phone.tap(R.id.button_setting);
		// The second row of the list is sent as Index 2, with the new time and Mode 1 for the
		// switch now on.
		assertTrue(phone.waitFor(() -> called("SHX5200SetAlarmclock", "{\"H\":13,\"S\":45,\"Mode\":1,\"Index\":2}")));

		openTimes("07:50");
		phone.tap(R.id.layout_setting_alarm);
		assertTrue(phone.waitFor(() -> phone.screen().contains("06:50\n13:45\n21:00")));
		list = phone.view(R.id.listView_settingalarm);
		assertTrue(on(list.getChildAt(1), R.id.switch_alarm));
	}

	@Test
	public void aFailedRefreshCanBePulledAgain() throws Exception {
		openAttendance();
		Object cow;
		synchronized (Phone.server()) {
			// Without the Attendance entry the server can't answer the fetch, so this refresh
			// fails.
			cow = watch().remove("Attendance");
		}
		long n = Phone.calls("SHX520SearchCOW");
		phone.swipe(R.id.refresh_view, 400);
		assertTrue(phone.waitFor(() -> Phone.calls("SHX520SearchCOW") > n));
		phone.run(500);
		synchronized (Phone.server()) {
			watch().put("Attendance", cow);
		}
		phone.swipe(R.id.refresh_view, 400);
		// A second pull must still reach the server after the failed one.
		assertTrue(phone.waitFor(() -> Phone.calls("SHX520SearchCOW") > n + 1));
	}

	@Test
	public void alarmsNotFetchedAreNotSent() throws Exception {
		openAttendance();
		openTimes("07:50");
		synchronized (Phone.server()) {
			// With no alarms on the server the fetch returns nothing to save.
			watch().remove("Alarms");
		}
		phone.tap(R.id.layout_setting_alarm);
		assertTrue(phone.waitFor(() -> called("SHX520Getalarmclock", "")));
		phone.run(500);
		phone.tap(R.id.button_setting);
		phone.run(500);
		// Saving must not send alarms that were never fetched.
		assertEquals(0, Phone.calls("SHX5200SetAlarmclock"));
	}

	@Test
	public void alarmsNotSavedStayOnTheirPage() throws Exception {
		openAttendance();
		openTimes("07:50");
		phone.tap(R.id.layout_setting_alarm);
		assertTrue(phone.waitFor(() -> phone.screen().contains("06:50\n12:30\n21:00")));
		// the server no longer knows the watch, so it can't store the alarms
		synchronized (Phone.server()) {
			Phone.server().getState().getJSONObject("Watches").remove(Phone.LOGIN);
		}
		phone.tap(R.id.button_setting);
		assertTrue(phone.waitFor(() -> called("SHX5200SetAlarmclock", "")));
		phone.run(500);
		// A failed save shows the operation-failed text, and the alarm list stays on screen.
		assertTrue(phone.screen().contains(phone.app.getString(R.string.tips_data_operation_fail)));
		assertTrue(phone.view(R.id.listView_settingalarm) != null);
	}

	@After
	public void close() {
		phone.close();
	}
}

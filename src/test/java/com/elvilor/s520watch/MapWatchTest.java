/*
 * Exercises the map screen's watch jobs against the WatchServer's state: the live marker and
 * fence, the paged watch list with load-more and refresh, locate, find, recording on an offline
 * watch, and switching watches. Tests change the server state under its lock and then read the
 * app's reaction from Phone.screen, the map and the recorded calls. Waits for the map's 15 s
 * refresh run in real time, so the paused frame clock keeps radar animations from moving with
 * them.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import watchserver.WatchServer;

/** The map's watch jobs (live map, switch watch, locate, find) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapWatchTest {

	/**
	 * MINGMING has the same value as Phone.LOGIN, the account's own first watch; HONGHONG is the
	 * seed's second watch.
	 */
	private static final String MINGMING = "352000100012345", HONGHONG = "352000100067890";
	private Phone phone;
	private WatchServer server;

	@Before
	public void start() throws Exception {
		// Frames (the locate radar) follow the phone clock only, not the real-time waits for the 15 s refresh.
		ShadowChoreographer.setPaused(true);
		phone = new Phone();
		server = Phone.server();
	}

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void liveMapShowsTheFirstWatchAndFollowsIt() throws Exception {
		phone.logIn();
		AMap map = map();
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertTrue(phone.screen().contains("[marker] Mingming @ 30.27801,120.12902"));
		Circle fence = map.getCircles().get(0);
		// The fence comes from the first watch's stored geography;
		// switchWatchPagesThroughTheAccountsWatches shows that the second watch has none.
		assertEquals(300, fence.getRadius(), 0);
		assertEquals(30.27801, fence.getCenter().latitude, 1e-9);
		assertEquals(MINGMING, Phone.lastCall("GetDeviceDetial").getString("SerialNumber"));

		map.clickMarker(marker);
		String screen = phone.screen(), time;
		// GpsTime is read under the server's lock because the app's threads read this state at the
		// same time.
		synchronized (server) {
			time = location(MINGMING).getString("GpsTime");
		}
		assertTrue(screen, screen.contains("Wensan Road, Xihu District, Hangzhou\n" + time + "\n76%"));
		ImageView type = marker.getInfoWindowView().findViewById(R.id.pop_device_loc_type);
		// The info window's type icon is compared by the drawable resource it was created from.
		assertEquals(R.drawable.gps_dw, shadowOf(type.getDrawable()).getCreatedFromResId());

		synchronized (server) {
			// Moving the watch in the server state should make the next refresh move the same
			// marker, so the marker count stays at 1.
			location(MINGMING).put("OffsetLat", 30.281).put("OffsetLng", 120.131);
		}
		assertTrue(refreshed(() -> phone.screen().contains("[marker] Mingming @ 30.281,120.131")));
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void switchWatchPagesThroughTheAccountsWatches() throws Exception {
		// Ten copies of the second watch, with serials ending 10 to 19, are added to the account.
		// The account then owns 12 watches, more than one page of 10.
		synchronized (server) {
			JSONArray own = server.getState().getJSONObject("Users").getJSONObject(MINGMING).getJSONArray("Watches");
			for (int i = 10; i < 20; i++) {
				JSONObject w = new JSONObject(server.getState().getJSONObject("Watches").getJSONObject(HONGHONG).toString());
				// Each copy's location carries its own serial, so it is reported under that
				// serial.
				w.getJSONObject("Location").put("Serialnumber", "3520001000700" + i);
				server.getState().getJSONObject("Watches").put("3520001000700" + i, w);
				own.put("3520001000700" + i);
			}
		}
		phone.logIn();
		phone.tap(R.id.layout_son_button);
		ListView list = phone.view(R.id.listView_device);
		phone.waitFor(() -> list.getCount() == 10);
		assertEquals(10, list.getCount());
		assertTrue(phone.screen().contains("名称：Mingming\n编号：352000100012345\n名称：Honghong\n编号：352000100067890\n"));
		assertEquals(R.drawable.device_state_on, state(list, 0));
		assertEquals(R.drawable.device_state_off, state(list, 1));

		// Dragging to the bottom and then pulling up loads page 2, which brings the remaining 2
		// rows for a total of 12.
		scrollToEnd(list, 1);
		phone.swipe(R.id.refresh_view, -400);
		assertTrue(phone.waitFor(() -> list.getCount() == 12));
		assertEquals(2, Phone.lastCall("GetDeviceList").getJSONObject("Opt").getInt("PageIndex"));
		int calls = server.getCalls().size();
		// A pull down from the top refreshes everything loaded so far as one page (PageSize 12),
		// and the list stays at 12 rows instead of doubling.
		scrollToEnd(list, -1);
		phone.swipe(R.id.refresh_view, 400);
		assertTrue(phone.waitFor(() -> server.getCalls().size() > calls));
		assertEquals(12, Phone.lastCall("GetDeviceList").getJSONObject("Opt").getInt("PageSize"));
		phone.run(500);
		assertEquals(12, list.getCount());

		// Row 1 is the second watch; choosing it re-centres the map on that watch's marker and
		// clears the fence circle.
		list.performItemClick(list.getChildAt(1), 1, 1);
		phone.run(1000);
		String screen = phone.screen();
		assertTrue(screen, screen.startsWith("Honghong\n[marker] Honghong @ 30.24712,120.16305\n"));
		assertEquals(HONGHONG, Phone.lastCall("GetMobileDevicAndLocation").getString("Serialnumber"));
		assertEquals(1, map().getMarkers().size());
		assertTrue(map().getCircles().isEmpty());
	}

	@Test
	public void locateNowEndsInSuccessOnTheNextRefresh() throws Exception {
		phone.logIn();
		// The info window is closed first, so the address that appears later can only come from
		// the locate result.
		map().clickMap(new LatLng(30.2, 120.1)); // closes the info window
		assertFalse(phone.screen().contains("Wensan Road"));
		phone.tap(R.id.imageButton_location);
		assertTrue(phone.waitFor(() -> phone.screen().contains("正在传输")));
		assertEquals(MINGMING, Phone.lastCall("SHX520SigleAddressQuery").getString("Serialnumber"));
		// The transfer completes only with the next map refresh, which takes up to 15 s, hence the
		// doubled wait.
		assertTrue(refreshed(() -> phone.screen().contains("传输完成")));
		phone.run(1500);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Wensan Road, Xihu District, Hangzhou\n"));
		assertTrue(screen, screen.contains("定位成功"));
	}

	@Test
	public void findTheWatchShowsTheServersReply() throws Exception {
		phone.logIn();
		phone.tap(R.id.imageButton_search);
		// screen() reports each toast only once, so the screen that matched is kept in the array
		// for the failure message rather than read again.
		String[] screen = { "" };
		boolean shown = phone.waitFor(() -> (screen[0] = phone.screen()).contains("正在寻找手表\n[toast] 0"));
		assertTrue(screen[0], shown);
		assertEquals(MINGMING, Phone.lastCall("SHX520FindDevice").getString("Serialnumber"));
		phone.run(3000);
		assertTrue(phone.screen().contains("寻找手表结束"));
	}

	/** On an offline watch, locate and record end in the offline and failure texts, and no time-out follows. */
	@Test
	public void offlineWatchLocateAndRecordFail() throws Exception {
		phone.logIn();
		switchToHonghong();
		phone.tap(R.id.imageButton_location);
		assertTrue(phone.waitFor(() -> phone.screen().contains("手表不在线")));
		phone.run(1000);
		assertTrue(phone.screen().contains("定位失败"));
		assertEquals(HONGHONG, Phone.lastCall("SHX520SigleAddressQuery").getString("Serialnumber"));
		phone.run(3000);
		phone.tap(R.id.imageButton_recored);
		assertTrue(phone.waitFor(() -> phone.screen().contains("手表不在线")));
		// Five minutes of phone time pass without the interruption text, so the offline reply must
		// have ended the record request's wait.
		phone.run(300000);
		assertFalse(phone.screen().contains("传输已中断"));
	}

	/** The switched-to watch's own numbers are shown and sent, not the previous watch's. */
	@Test
	public void switchedWatchKeepsItsOwnNumbers() throws Exception {
		phone.logIn();
		switchToHonghong();
		phone.tap(R.drawable.mum);
		// The second watch stores no mum number, so the field starts empty rather than showing the
		// first watch's number.
		assertEquals("", phone.<android.widget.EditText>view(R.id.editText_name).getText().toString());
		phone.type(R.id.editText_name, "15500000009");
		phone.tap(R.id.button_sure);
		JSONObject set = Phone.lastCall("SHX520SetManyPhoneConfig");
		assertEquals(HONGHONG, set.getString("Serialnumber"));
		assertEquals("15500000009", set.getString("ButtonNo2"));
		// SOS and listen numbers come from the second watch's own config: its SOS number and an
		// empty listen number.
		assertEquals("15500000001", set.getString("SOSNo"));
		assertEquals("", set.getString("ListenNo"));
	}

	@Test
	public void failedDeviceListAtStartSaysThereIsNoWatch() throws Exception {
		// With the account's Watches list removed, GetDeviceList fails.
		failDeviceList();
		phone.logIn();
		String screen = phone.screen();
		assertTrue(screen, screen.startsWith("请选择手表\n"));
		assertTrue(screen, screen.contains("[toast] 当前没有可用的手表"));
	}

	@Test
	public void failedRefreshKeepsTheListAndTheApp() throws Exception {
		phone.logIn();
		phone.tap(R.id.layout_son_button);
		failDeviceList();
		int calls = server.getCalls().size();
		synchronized (server) { // the answer comes after the spinner is drawn
			phone.swipe(R.id.refresh_view, 400);
		}
		assertTrue(phone.waitFor(() -> server.getCalls().size() > calls));
		phone.run(3000);
		List<JSONObject> after = server.getCalls().subList(calls, server.getCalls().size());
		assertEquals("GetDeviceList", after.get(0).getString("Op"));
		// Exactly one call follows: the failure brings no retry, and the rows already shown stay.
		assertEquals(1, after.size());
		assertTrue(phone.screen().contains("编号：352000100067890"));
	}

	/** An empty load-more page is asked for again next time, and an empty refresh ends its spinner. */
	@Test
	public void emptyPagesEndTheirPull() throws Exception {
		phone.logIn();
		phone.tap(R.id.layout_son_button);
		phone.run(1000);
		long calls = Phone.calls("GetDeviceList");
		for (int i = 1; i <= 4; i++) {
			// From pull 3 on, the account has no watches, so each refresh returns an empty list.
			if (i == 3) {
				synchronized (server) {
					server.getState().getJSONObject("Users").getJSONObject(MINGMING).put("Watches", new JSONArray());
				}
			}
			// two load-mores of the empty page 2, then two refreshes of an empty list
			scrollToEnd(phone.view(R.id.listView_device), i < 3 ? 1 : -1);
			phone.swipe(R.id.refresh_view, i < 3 ? -400 : 400);
			// Each pull must add exactly one GetDeviceList call. For example, pull 2 waits for
			// calls + 2, which a missing or doubled request never reaches.
			long n = calls + i;
			assertTrue("pull " + i, phone.waitFor(() -> Phone.calls("GetDeviceList") == n));
			// Both load-mores ask for page 2 because the empty page does not count as loaded; both
			// refreshes ask for page 1.
			assertEquals(i < 3 ? 2 : 1, Phone.lastCall("GetDeviceList").getJSONObject("Opt").getInt("PageIndex"));
			phone.run(500);
		}
	}

	/** Cancelling a locate whose request is still out stops its thread. */
	@Test
	public void cancelledLocateStopsItsRequest() throws Exception {
		phone.logIn();
		// Holding the lock keeps the first request from being answered, so the second tap cancels
		// it while it is still out.
		synchronized (server) {
			phone.tap(R.id.imageButton_location);
			phone.tap(R.id.imageButton_location);
			assertTrue(phone.waitFor(() -> phone.screen().contains("传输已中断")));
			boolean stopped = false;
			// The request thread is found by the bracketed op in its name and must have its
			// interrupt flag set.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				stopped |= t.getName().contains("[SHX520SigleAddressQuery]") && t.isInterrupted();
			}
			assertTrue(stopped);
		}
	}

	private AMap map() {
		// The map view is the first child of the view_map container.
		return ((MapView) ((LinearLayout) phone.view(R.id.view_map)).getChildAt(0)).getMap();
	}

	/** Waits (real time) for the map's 15 s refresh. */
	private boolean refreshed(BooleanSupplier condition) throws InterruptedException {
		// One waitFor lasts at most about 10 s, so two of them cover the 15 s refresh period.
		return phone.waitFor(condition) || phone.waitFor(condition);
	}

	/** Drags the list to its end (1: bottom, -1: top). */
	private void scrollToEnd(ListView list, int direction) throws InterruptedException {
		// Makes at most 20 drags of 100 px each. The finger moves against the scroll direction,
		// upward to reach the bottom.
		for (int i = 0; i < 20 && list.canScrollList(direction); i++) {
			phone.swipe(R.id.refresh_view, -direction * 100);
		}
	}

	private void switchToHonghong() throws Exception {
		phone.pickWatch(1);
		phone.run(1000);
	}

	private void failDeviceList() throws Exception {
		synchronized (server) {
			server.getState().getJSONObject("Users").getJSONObject(MINGMING).remove("Watches");
		}
	}

	private static int state(ListView list, int row) {
		ImageView icon = list.getChildAt(row).findViewById(R.id.iv_device_state);
		// Rows are compared by the resource the state icon's background was created from.
		return shadowOf(icon.getBackground()).getCreatedFromResId();
	}

	private JSONObject location(String serial) throws Exception {
		// Callers hold the server's lock, since this is the live state the app's threads also
		// read.
		return server.getState().getJSONObject("Watches").getJSONObject(serial).getJSONObject("Location");
	}
}

/*
 * Taps the map's Bluetooth button and reads the request it sends to the test server, the toast,
 * the button's drawable and the intents sent outside the app. Turning it on opens the phone's
 * Bluetooth settings; turning it off sends only the request and stores "false" on the server. A
 * refusal or a missing answer leaves the button off and opens nothing. The starting icon follows
 * the watch's stored BluetoothState.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchserver.WatchServer;

/** Switching the watch's Bluetooth from the map. */
@RunWith(RobolectricTestRunner.class)
public class WatchBluetoothTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void close() {
		phone.close();
	}

	/** Taps the Bluetooth button; the flag sent, the toast, the icon and what was opened outside the app. */
	private String tap() throws Exception {
		phone.tap(R.id.imageButton_bluetooth);
		phone.run(500);
		List<JSONObject> calls = Phone.server().getCalls();
		JSONObject call = calls.get(calls.size() - 1);
		assertEquals("SHX520BluetoothControl", call.getString("Op"));
		assertEquals(Phone.LOGIN, call.getJSONObject("Params").getString("Serialnumber"));
		// Packs the results into one string, such as "true true <on icon id> 1": the flag sent,
		// whether toast 0 showed, the icon, and how many intents went outside.
		return call.getJSONObject("Params").get("Flag") + " " + phone.screen().contains("[toast] 0") + " " + icon() + " " + phone.outside.size();
	}

	private int icon() {
		View button = phone.view(R.id.imageButton_bluetooth);
		// The resource id the background drawable was created from, read through Robolectric's
		// shadow.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void onOpensThePhonesBluetoothSettingsAndOffSwitchesBack() throws Exception {
		phone.logIn();
		assertEquals(R.drawable.bluetee_btn_0, icon());
		// Off to on: flag true, the reply is toasted, the icon turns on, and one intent leaves the
		// app.
		assertEquals("true true " + R.drawable.bluetee_btn_1 + " 1", tap());
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, phone.outside.get(0).getAction());
		// On to off: flag false and the icon back off; the outside count stays at 1, so no second
		// intent is sent.
		assertEquals("false true " + R.drawable.bluetee_btn_0 + " 1", tap());
		assertEquals("false", Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONObject("Config").getString("BluetoothState"));
	}

	/** A request that the offline watch refuses, or that gets no answer, leaves the button off and opens nothing. */
	@Test
	public void aFailedRequestLeavesTheButtonOff() throws Exception {
		phone.logIn();
		WatchServer server = Phone.server();
		JSONObject watch = server.getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN);
		synchronized (server) {
			// With this online state stored, the server refuses the request: no toast, the icon
			// stays off and nothing is opened.
			watch.getJSONObject("Location").put("DeviceOnLineState", 1);
		}
		assertEquals("true false " + R.drawable.bluetee_btn_0 + " 0", tap());
		synchronized (server) {
			// With Config gone the request gets no answer, and the result matches the refusal.
			watch.remove("Config");
		}
		assertEquals("true false " + R.drawable.bluetee_btn_0 + " 0", tap());
	}

	@Test
	public void theWatchsStoredStateIsFlipped() throws Exception {
		WatchServer server = Phone.server();
		synchronized (server) {
			// Stored as the string "true" before login, so the map starts with the on icon and the
			// first tap sends false.
			server.getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONObject("Config").put("BluetoothState", "true");
		}
		phone.logIn();
		assertEquals(R.drawable.bluetee_btn_1, icon());
		assertEquals("false true " + R.drawable.bluetee_btn_0 + " 0", tap());
	}
}

/*
 * Opens the temperature page from the map for the offline watch, then the online one. The offline
 * watch refuses the test without ever sending a start call. The online watch starts once and shows
 * its reading after about two minutes of real time. A failed reading leaves the button on
 * "finished", and one more tap resets it so a new test can start.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The temperature test from the map's button, on the offline and the online watch. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureTest {

	private Phone phone;

	/** Picks the watch in the map's drop-down and opens the temperature page. */
	private void open(int watch) throws Exception {
		phone.pickWatch(watch);
		// The count is read before the tap, so the wait below only ends on the page's own new
		// online-state call.
		long n = Phone.calls("GetDeviceOnlineState");
		phone.tap(R.id.imageButton_tem);
		// the page asks whether the watch is online; the user waits for it
		phone.waitFor(() -> Phone.calls("GetDeviceOnlineState") > n);
		phone.run(1000);
	}

	@Test
	public void onlineWatchMeasuresOfflineWatchRefuses() throws Exception {
		phone = new Phone();
		phone.logIn();
		open(1);
		phone.tap(R.id.button_start_test);
		// The offline watch gets the not-online notice, and no start request is sent.
		assertTrue(phone.waitFor(() -> phone.screen().contains(phone.app.getString(R.string.isnoline))));
		assertEquals(0, Phone.calls("SHX520StartTemperatureTest"));

		phone.tap(R.id.imageButton_return);
		open(0);
		phone.tap(R.id.button_start_test);
		// The button switches to its testing text as soon as it is tapped.
		assertEquals(phone.app.getString(R.string.is_testing), phone.text(R.id.button_start_test));
		assertTrue(phone.waitFor(() -> Phone.calls("SHX520StartTemperatureTest") == 1));
		// the watch measures for two minutes (real time: the page counts with sleeps)
		String result = phone.app.getString(R.string.temperature) + "正常36.5℃";
		// The empty loop only repeats the wait, at most 14 times, because the page's two-minute
		// count can outlast a single waitFor.
		for (int i = 0; i < 14 && !phone.waitFor(() -> phone.screen().contains(result)); i++) {
		}
		assertTrue(phone.screen().contains(result));
		assertEquals(phone.app.getString(R.string.testfinish), phone.text(R.id.button_start_test));
	}

	@Test
	public void aFailedReadingLetsANewTestStart() throws Exception {
		phone = new Phone();
		phone.logIn();
		open(0);
		// the watch's reading can't be had
		synchronized (Phone.server()) {
			// Without Config the server has no reading to give back for the watch.
			Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).remove("Config");
		}
		phone.tap(R.id.button_start_test);
		// Waits, up to 14 times over, for the one reading request the test makes.
		for (int i = 0; i < 14 && !phone.waitFor(() -> Phone.calls("SHX520GetTemperature") == 1); i++) {
		}
		phone.run(1000);
		assertEquals(phone.app.getString(R.string.testfinish), phone.text(R.id.button_start_test));
		phone.tap(R.id.button_start_test);
		// A tap on the finished button resets it to start text instead of sending a second test.
		assertEquals(phone.app.getString(R.string.start_test), phone.text(R.id.button_start_test));
	}

	@After
	public void close() {
		phone.close();
	}
}

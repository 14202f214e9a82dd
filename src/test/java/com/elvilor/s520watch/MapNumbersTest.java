/*
 * Checks the dialogs behind the map menu's four buttons. Each dialog shows the watch's stored
 * number, and a save sends the whole number set to the WatchServer, after which the new number is
 * shown. A save the server cannot apply ends in a failure toast. Setup logs in, opens the fan-out
 * menu and lets it expand before any button is tapped.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvilor.s520watch.view.ComposerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchserver.WatchServer;

/** The phone numbers behind the map's fan-out menu. */
@RunWith(RobolectricTestRunner.class)
public class MapNumbersTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
		phone.logIn();
		ComposerLayout menu = phone.view(R.id.map_menu);
		menu.getControlButton().performClick();
		// Gives the menu time to fan out, so its buttons are shown and Phone.view can find them.
		phone.run(3000);
	}

	@After
	public void close() {
		phone.close();
	}

	/** Opens the dialog of a menu button and returns its title and number. */
	private String open(int button) throws Exception {
		phone.tap(button);
		// The result is the dialog's label, one space, then the number field, e.g. the mum label
		// followed by " 15500000002".
		return ((TextView) phone.view(R.id.textView_phone)).getText() + " " + ((TextView) phone.view(R.id.editText_name)).getText();
	}

	private void save(String number) throws Exception {
		phone.type(R.id.editText_name, number);
		phone.tap(R.id.button_sure);
		phone.run(1000);
	}

	@Test
	public void eachButtonShowsItsStoredNumberAndASavedOneNextTime() throws Exception {
		int[] buttons = { R.drawable.mum, R.drawable.dad, R.drawable.sos, R.drawable.listen };
		String[] shown = { "妈妈号码 15500000002", "爸爸号码 15500000001", "SOS号码 15500000003", "监听号码 15500000001" };
		for (int i = 0; i < 4; i++) {
			assertEquals(shown[i], open(buttons[i]));
			phone.tap(R.id.button_cancel);
		}
		open(R.drawable.mum);
		save("13900000009");
		assertTrue(phone.screen().contains("[toast] 0"));
		// Saving one button sends all four numbers: the changed ButtonNo2 together with the
		// unchanged ones from the watch's stored config.
		assertEquals("{\"Serialnumber\":\"352000100012345\",\"ButtonNo1\":\"15500000001\",\"ButtonNo2\":\"13900000009\",\"SOSNo\":\"15500000003\",\"ListenNo\":\"15500000001\"}",
				Phone.lastCall("SHX520SetManyPhoneConfig").toString());
		assertEquals("妈妈号码 13900000009", open(R.drawable.mum));
	}

	@Test
	public void theListenNumberIsSavedAlone() throws Exception {
		open(R.drawable.listen);
		save("13900000007");
		assertEquals("{\"Serialnumber\":\"352000100012345\",\"ListenNo\":\"13900000007\"}", Phone.lastCall("SHX520SetListenNo").toString());
		assertEquals("监听号码 13900000007", open(R.drawable.listen));
	}

	@Test
	public void aFailedSaveSaysSo() throws Exception {
		open(R.drawable.sos);
		WatchServer server = Phone.server();
		// The server state is changed under the server's lock, because the app's request threads
		// read the same state. Without Config the server cannot apply the save, and the app shows
		// its failure toast.
		synchronized (server) {
			server.getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).remove("Config");
		}
		save("13900000005");
		assertTrue(phone.screen().contains("[toast] 操作失败，请重试"));
	}
}

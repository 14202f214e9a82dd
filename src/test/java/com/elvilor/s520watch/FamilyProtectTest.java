package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvilor.s520watch.view.SwitchView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The family protect page from the menu: the watch's numbers and the call firewall. */
@RunWith(RobolectricTestRunner.class)
public class FamilyProtectTest {

	private Phone phone;

	/** Opens the page from the open menu. */
	private void open() throws Exception {
		phone.tapItem(R.id.sliding_list, 3);
		phone.run(1000);
	}

	private JSONObject config(String watch) throws Exception {
		return Phone.server().getState().getJSONObject("Watches").getJSONObject(watch).getJSONObject("Config");
	}

	private boolean firewall() {
		return ((SwitchView) phone.view(R.id.sv_switch)).getSwitchStatus();
	}

	@Test
	public void numbersAndFirewallAsStored() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		open();
		assertFalse(firewall());
		phone.tap(R.id.imageButton_mother);
		assertEquals("15500000002", phone.text(R.id.editText_name));
		phone.type(R.id.editText_name, "13900000009");
		phone.tap(R.id.button_sure);
		JSONObject config = config(Phone.LOGIN);
		assertTrue(phone.waitFor(() -> "13900000009".equals(config.optString("ButtonNo2"))));
		assertEquals("15500000001 15500000003 15500000001", config.getString("ButtonNo1") + " " + config.getString("SOSNo") + " "
				+ config.getString("ListenNo"));
		phone.screen();
		phone.tap(R.id.sv_switch);
		assertTrue(phone.runUntil(20000, () -> phone.screen().contains(phone.app.getString(R.string.fire_wall_on))));
		assertEquals("true", config.getString("Fanghuoqiang"));

		phone.tap(R.id.imageButton_switch_return);
		open();
		assertTrue(firewall());
		phone.tap(R.id.imageButton_mother);
		assertEquals("13900000009", phone.text(R.id.editText_name));
	}

	@Test
	public void numbersNotYetLoadedAreNotErased() throws Exception {
		phone = new Phone();
		phone.logIn();
		synchronized (Phone.server()) {
			Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).remove("Device");
		}
		phone.tap(R.id.button_home_slidingmap);
		open();
		phone.tap(R.id.imageButton_mother);
		phone.type(R.id.editText_name, "13900000009");
		phone.tap(R.id.button_sure);
		phone.run(1000);
		JSONObject config = config(Phone.LOGIN);
		assertEquals("15500000001 15500000003", config.getString("ButtonNo1") + " " + config.getString("SOSNo"));
	}

	@Test
	public void offlineWatchKeepsItsOwnNumbersAndFirewall() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.pickWatch(1);
		phone.tap(R.id.button_home_slidingmap);
		open();
		phone.tap(R.id.imageButton_listener);
		assertEquals("", phone.text(R.id.editText_name));
		phone.type(R.id.editText_name, "13900000009");
		phone.tap(R.id.button_sure);
		JSONObject config = config("352000100067890");
		assertTrue(phone.waitFor(() -> "13900000009".equals(config.optString("ListenNo"))));
		assertEquals("15500000001", config(Phone.LOGIN).getString("ListenNo"));
		// the watch can't take the switch: it shows the stored state again
		phone.screen();
		phone.tap(R.id.sv_switch);
		assertTrue(phone.runUntil(20000, () -> phone.screen().contains(phone.app.getString(R.string.fire_wall_off))));
		assertFalse(firewall());
		assertEquals("false", config.getString("Fanghuoqiang"));
	}

	@After
	public void close() {
		phone.close();
	}
}

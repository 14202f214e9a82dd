/*
 * Drives the login screen through Phone and checks what the WatchServer receives. A remembered
 * account with automatic login sends the Login, SaveAndroidToken and SetTimeZone calls, and after
 * a process restart it sends them again without any typing. Empty fields send nothing, and a wrong
 * password leaves the login screen up. Each test starts from a fresh Phone that already shows the
 * login screen, and closes it afterwards.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.activity.MainActivity;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in, the checks before it, a refused login, and the remembered account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Phone phone;

	@Before
	public void open() throws Exception {
		phone = new Phone();
		phone.toLogin();
	}

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Joins the Op of every recorded server call, each followed by one space, so a whole call
	 * sequence can be matched as one string. With no calls it gives the empty string, which
	 * emptyNameOrPasswordIsNotSent checks for.
	 */
	private static String ops() {
		StringBuilder b = new StringBuilder();
		for (JSONObject c : Phone.server().getCalls()) {
			b.append(c.optString("Op")).append(' ');
		}
		return b.toString();
	}

	@Test
	public void rememberedAccountLogsInByItselfNextTime() throws Exception {
		phone.type(R.id.userName, Phone.LOGIN);
		phone.type(R.id.passWord, Phone.PASSWORD);
		phone.tap(R.id.login_cb_remember);
		phone.tap(R.id.login_cb_autoLogin);
		assertNotNull(phone.logIn(Phone.LOGIN, Phone.PASSWORD));
		assertTrue(phone.screen().contains("[marker] Mingming"));
		List<JSONObject> calls = Phone.server().getCalls();
		assertTrue(ops().startsWith("Login SaveAndroidToken SetTimeZone "));
		assertEquals(Phone.PASSWORD, calls.get(0).getJSONObject("Params").getString("PassWord"));
		assertEquals(Phone.LOGIN, calls.get(0).getJSONObject("Params").getString("LoginName"));
		assertTrue(calls.get(1).getJSONObject("Params").getString("Token").contains("_s520watch_"));
		// The raw offset is in milliseconds, and the app sends minutes: for example, UTC+8 is
		// 28800000 / 60000 = 480.
		assertEquals(TimeZone.getDefault().getRawOffset() / 60000, calls.get(2).getJSONObject("Params").getInt("offsetTime"));
		// restart keeps the phone's stored data and the server's state, so the remembered account
		// drives the second login on its own.
		phone = phone.restart();
		phone.launch();
		phone.run(4500);
		assertNotNull(phone.waitFor(MainActivity.class));
		// Splitting with limit -1 gives one more piece than there are matches, so length - 1
		// counts the full login sequences: two, one before the restart and one after.
		assertEquals(2, ops().split("Login SaveAndroidToken SetTimeZone ", -1).length - 1);
	}

	@Test
	public void emptyNameOrPasswordIsNotSent() throws Exception {
		phone.tap(R.id.but_login);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		phone.type(R.id.userName, Phone.LOGIN);
		phone.tap(R.id.but_login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertEquals("", ops());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		phone.type(R.id.userName, Phone.LOGIN);
		phone.type(R.id.passWord, "654321");
		phone.tap(R.id.but_login);
		// The refusal arrives from an app thread, so the test waits in real time for a toast
		// before reading it.
		phone.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("登录失败，请检查账号和密码", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.current() instanceof LoginActivity);
		assertEquals("Login ", ops());
		assertFalse(phone.screen().contains("正在登录"));
	}
}

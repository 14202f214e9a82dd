/*
 * Drives the logged-in app against the test server and checks the server's log of calls. A request
 * after the idle limit first repeats the login with the stored password. A failed re-login returns
 * to the login screen. A request after the server has lost its state shows no toast. An uncaught
 * exception on any thread is sent to the server exactly once. Each test counts only the calls
 * logged after open(), so the login's own calls are never checked.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.config.ManbuConfig;

import java.io.FileInputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session after 20 idle minutes, a request without a session, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private Phone phone;
	/**
	 * How many server calls were already logged when the test body starts; ops() skips that many,
	 * so the login made in open() stays out of every check.
	 */
	private int seen;

	@Before
	public void open() throws Exception {
		phone = new Phone();
		assertNotNull(phone.logIn());
		seen = Phone.server().getCalls().size();
	}

	@After
	public void close() {
		phone.close();
	}

	/** The operations the server got since the login, in order. */
	private String ops() {
		List<JSONObject> calls = Phone.server().getCalls();
		StringBuilder b = new StringBuilder();
		// Only calls from index seen on are read; with seen at 5 and 9 calls logged, calls 5 to 8
		// are joined, each name followed by a space.
		for (JSONObject c : calls.subList(seen, calls.size())) {
			b.append(c.optString("Op")).append(' ');
		}
		return b.toString();
	}

	/** The user taps "find the watch" on the map; the server's reply is shown as a toast. */
	private void findWatch() throws Exception {
		ShadowToast.reset();
		phone.tap(R.id.imageButton_search);
		phone.run(3500);
	}

	@Test
	public void requestAfterTwentyIdleMinutesLogsInAgain() throws Exception {
		// Moves the last activity 21 minutes into the past, one minute beyond the 20-minute limit,
		// so the next request has to log in again first.
		ManbuConfig.lastOperateTime -= 21 * 60 * 1000;
		findWatch();
		assertTrue(ops(), ops().matches("Login SaveAndroidToken SetTimeZone .*SHX520FindDevice .*"));
		// The first call after open() is the re-login, and it must carry the same password as the
		// first login.
		assertEquals(Phone.PASSWORD, Phone.server().getCalls().get(seen).getJSONObject("Params").getString("PassWord"));
		assertEquals("0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedReLoginEndsTheSession() throws Exception {
		// The server's state is edited under its lock, as in every test here, so the edit does not
		// interleave with a call being answered.
		synchronized (Phone.server()) {
			// The stored password no longer matches the one the app keeps, so the automatic
			// re-login is refused.
			Phone.server().getState().getJSONObject("Users").getJSONObject(Phone.LOGIN).put("PassWord", "654321");
		}
		ManbuConfig.lastOperateTime -= 21 * 60 * 1000;
		findWatch();
		assertTrue(phone.current() instanceof LoginActivity);
		// The refused re-login must stop the flow before the find request is sent.
		assertTrue(ops(), ops().startsWith("Login ") && !ops().contains("SHX520FindDevice"));
	}

	@Test
	public void requestWithoutSessionGetsNothing() throws Exception {
		// Reloading the seed drops the session the login created, and the call log starts over,
		// which is why seen goes back to 0.
		Phone.server().reset(new FileInputStream(Phone.SEED));
		seen = 0;
		findWatch();
		assertTrue(ops(), ops().contains("SHX520FindDevice "));
		// The request still reaches the server, but its reply yields no toast; the screen shows
		// only the search's end message.
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(phone.screen().contains("寻找手表结束"));
	}

	@Test
	public void uncaughtExceptionIsReported() throws Exception {
		Thread t = new Thread(() -> {
			throw new IllegalStateException("broken watch data");
		});
		t.start();
		t.join();
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences: "Login SaveAndroidExceptionInfo " splits into 2 pieces, giving 1 report.
		assertEquals(1, ops().split("SaveAndroidExceptionInfo ", -1).length - 1);
		// The report carries the exception's class and message as they were thrown on the other
		// thread.
		assertTrue(Phone.server().getCalls().toString().contains("IllegalStateException: broken watch data"));
	}
}

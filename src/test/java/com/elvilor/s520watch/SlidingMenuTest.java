/*
 * Checks the main screen's sliding menu with a logged-in phone. The menu opens and closes by its
 * button and by horizontal swipes, within set distance and speed limits. Each of its ten entries
 * opens its page, and each page returns to the open menu by Back or by its return button. The last
 * entry leaves for the device screen. Two Back presses on the map finish the activity and exit the
 * process.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvilor.s520watch.activity.DeviceActivity;
import com.elvilor.s520watch.activity.MainActivity;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sliding menu of the main screen, its pages, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

	private Phone phone;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		phone = new Phone();
		main = phone.logIn();
	}

	@After
	public void close() {
		phone.close();
	}

	/** The menu is on screen (its left edge at the screen's). */
	private boolean menuOpen() {
		// Any other left edge, negative while the menu is slid away, counts as closed.
		return phone.view(R.id.layout_fragment_sliding).getLeft() == 0;
	}

	/**
	 * Clicks the menu row at this position, with the position also given as the row id, then runs
	 * the phone 1500 ms so the page can open.
	 */
	private void entry(int position) throws Exception {
		((ListView) phone.view(R.id.sliding_list)).performItemClick(null, position, position);
		phone.run(1500);
	}

	private String text(int id) {
		View v = phone.view(id);
		// Null when the view is absent or hidden, so comparing against a title that is not on
		// screen fails instead of passing on stale text.
		return v != null && v.isShown() ? ((TextView) v).getText().toString() : null;
	}

	@Test
	public void theMenuOpensEachPageAndThePagesGoBack() throws Exception {
		phone.tap(R.id.button_home_slidingmap);
		assertTrue(menuOpen());
		phone.tap(R.id.button_home_slidingmap);
		assertFalse(menuOpen());
		// The swipe arguments read as start x, end x, y and duration in ms: this one opens the
		// menu by travelling 310 px rightwards.
		phone.swipe(20, 200, 330, 300);
		assertTrue(menuOpen());
		phone.swipe(300, 100, 330, 300);
		assertFalse(menuOpen());

		String[] titles = main.getResources().getStringArray(R.array.picName);
		// Entries 0 to 9; a title is read from picName at the entry's index.
		for (int i = 0; i <= 9; i++) {
			phone.tap(R.id.button_home_slidingmap);
			entry(i);
			// The last entry leaves the main activity, so there is no page to return from and the
			// loop ends.
			if (i == 9) {
				assertTrue(phone.current() instanceof DeviceActivity);
				break;
			}
			assertFalse(menuOpen());
			if (i == 0) {
				assertEquals("Mingming", text(R.id.device_name));
				continue;
			}
			if (i == 8) {
				assertNotNull(text(R.id.tv_passometer_count));
			} else {
				// Entry 3's page keeps its title, and its return button, under ids of its own.
				assertEquals(titles[i], text(i == 3 ? R.id.textView_switch : R.id.textView_title));
			}
			// Even entries return by Back and odd ones by their return button, so both ways back
			// are covered.
			if (i % 2 == 0) {
				phone.back();
			} else {
				phone.tap(i == 3 ? R.id.imageButton_switch_return : R.id.imageButton_return);
			}
			phone.run(1000);
			assertTrue("back from " + titles[i % 8], menuOpen());
			// The page returned to the open menu, so this tap closes it and the tap at 169 opens
			// it again.
			phone.tap(R.id.button_home_slidingmap);
		}
	}

	@Test
	public void twoBackPressesOnTheMapExit() throws Exception {
		phone.back();
		// The first Back only warns with a toast; the activity keeps running.
		assertTrue(phone.screen().contains("[toast] 再按一次退出程序"));
		assertFalse(main.isFinishing());
		// System.exit would end the tests' JVM: only the exit is refused (needs java.security.manager=allow past Java 17)
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, including the setSecurityManager(null) in finally,
			// which would otherwise be refused by this manager itself.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			phone.back();
			fail("the second Back did not exit");
		} catch (SecurityException e) {
			// The second Back calls System.exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity was finished before exit was attempted.
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSwipeOpensOrClosesTheMenuOnlyPastItsThresholds() throws Exception {
		// 320 px wide screen, 30 dp = 30 px, 50 px/s: opening needs 30 px and 50 px/s, or a third of the screen
		phone.swipe(20, 45, 330, 100);
		// 25 px at 250 px/s: too short to open, and well under a third of the screen.
		assertFalse(menuOpen());
		phone.swipe(20, 60, 330, 2000);
		// 40 px in 2000 ms is 20 px/s: long enough, but too slow.
		assertFalse(menuOpen());
		phone.swipe(20, 60, 330, 200);
		// 40 px in 200 ms is 200 px/s: both limits are met, so it opens.
		assertTrue(menuOpen());
		// closing needs 30 px or 50 px/s
		phone.swipe(300, 290, 330, 2000);
		// 10 px in 2000 ms is 5 px/s: neither limit is met, so it stays open.
		assertTrue(menuOpen());
		phone.swipe(300, 285, 330, 100);
		// 15 px in 100 ms is 150 px/s: the speed alone closes it.
		assertFalse(menuOpen());
		phone.swipe(20, 140, 330, 4000);
		// 120 px at 30 px/s: too slow, but more than a third of 320 (about 107 px), so it opens.
		assertTrue(menuOpen());
		phone.swipe(300, 260, 330, 4000);
		// 40 px at 10 px/s: the distance alone closes it.
		assertFalse(menuOpen());
	}
}

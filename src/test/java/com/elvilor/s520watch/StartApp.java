package com.elvilor.s520watch;

import android.support.v4.view.ViewPager;

import com.elvilor.s520watch.activity.GuideActivity;
import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): runs the app from its launcher as a new user does, prints each
 * screen and writes its picture under target/screens. With -Dlogin and -Dpassword it logs in and
 * shows the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private Phone phone;

	@Test
	public void start() throws Exception {
		phone = new Phone();
		phone.pictures = true;
		phone.launch();
		phone.print();
		phone.run(4500);
		if (phone.current() instanceof GuideActivity) {
			ViewPager pager = phone.view(R.id.guide_activity_guide_page);
			for (int i = 0; i < 4; i++) {
				pager.setCurrentItem(i);
				phone.run(500);
				phone.print();
			}
			phone.tap(R.id.guide_experience_start);
			phone.print();
			phone.tap(R.id.Button_login);
		}
		phone.waitFor(LoginActivity.class);
		phone.print();
		String login = System.getProperty("login"), password = System.getProperty("password");
		if (login != null) {
			phone.type(R.id.userName, login);
			phone.type(R.id.passWord, password == null ? "" : password);
			phone.tap(R.id.but_login);
			if (phone.waitFor(MainActivity.class) != null) {
				phone.run(3000);
			}
			phone.print();
		}
	}

	@After
	public void close() {
		phone.close();
	}
}

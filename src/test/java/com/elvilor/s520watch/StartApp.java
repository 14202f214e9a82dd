/*
 * Walks to the login screen with pictures on, then either logs in with the given login, taking an
 * absent password as the empty string, or prints the login screen as it stands; close() runs after
 * either path.
 */
package com.elvilor.s520watch;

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
		phone.toLogin();
		String login = System.getProperty("login"), password = System.getProperty("password");
		if (login != null) {
			phone.logIn(login, password == null ? "" : password);
		} else {
			phone.print();
		}
	}

	@After
	public void close() {
		phone.close();
	}
}

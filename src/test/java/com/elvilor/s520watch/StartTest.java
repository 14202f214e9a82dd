/*
 * Starts the app from its launcher with the Phone.Lens shadow installed: the splash, the four-page
 * guide and the add-watch screen. From there it checks three endings: the login button, a later
 * start that skips the guide, and a QR scan. frame() builds the preview bytes with ZXing, so the
 * scan path decodes a real code. The cancel case checks the failure toast after Back.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.elvilor.s520watch.activity.AddWatchActivity;
import com.elvilor.s520watch.activity.CameraScanActivity;
import com.elvilor.s520watch.activity.GuideActivity;
import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.activity.RunLoadingActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The splash, the first-run guide, and adding a watch by its QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Lens.class)
public class StartTest {

	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	/** From the launcher through the guide to the add-watch screen. */
	private void toAddWatch() throws Exception {
		phone = new Phone();
		assertTrue(phone.launch() instanceof RunLoadingActivity);
		assertTrue(phone.screen().contains("S520手表"));
		// Runs past the splash so the guide is current.
		phone.run(4500);
		assertTrue(phone.current() instanceof GuideActivity);
		ViewPager pager = phone.view(R.id.guide_activity_guide_page);
		assertEquals(4, pager.getAdapter().getCount());
		// Pages through to the last guide page, where the start button sits; page 0 is already
		// shown.
		for (int i = 1; i < 4; i++) {
			pager.setCurrentItem(i);
			phone.run(500);
		}
		phone.tap(R.id.guide_experience_start);
		assertTrue(phone.current() instanceof AddWatchActivity);
	}

	/** The camera's preview frame (640x480 NV21) showing this code, or nothing. */
	private static byte[] frame(String code) throws Exception {
		// NV21 is a full-size luminance plane followed by interleaved chroma at a quarter size
		// each: 307200 + 153600 = 460800 bytes.
		byte[] f = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma, and full luminance makes the frame white, so a null code gives a
		// blank picture.
		Arrays.fill(f, (byte) 128);
		Arrays.fill(f, 0, 640 * 480, (byte) 255);
		if (code != null) {
			// The 400x400 matrix includes ZXing's quiet margin around the modules.
			BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 400; x++) {
					if (m.get(x, y)) {
						// Dark modules are drawn offset to centre the code: (640 - 400) / 2 = 120
						// across and (480 - 400) / 2 = 40 down.
						f[(y + 40) * 640 + x + 120] = 0;
					}
				}
			}
		}
		return f;
	}

	@Test
	public void firstRunShowsTheGuideLaterRunsTheLogin() throws Exception {
		toAddWatch();
		phone.tap(R.id.Button_login);
		assertTrue(phone.current() instanceof LoginActivity);
		assertEquals("", ((TextView) phone.view(R.id.userName)).getText().toString());
		// The later start goes straight to the login after the splash, so the guide's finished
		// state must survive the restart.
		phone = phone.restart();
		phone.launch();
		phone.run(4500);
		assertTrue(phone.current() instanceof LoginActivity);
	}

	@Test
	public void scannedCodeOpensTheLoginWithIt() throws Exception {
		toAddWatch();
		phone.tap(R.id.Button_scanlogin);
		// A blank frame decodes to nothing and leaves the scanner open.
		phone.camera(R.id.scan_preview, frame(null));
		assertTrue(phone.current() instanceof CameraScanActivity);
		// A frame holding the login closes the scanner; both the user name and the password fields
		// come back filled.
		phone.camera(R.id.scan_preview, frame(Phone.LOGIN));
		assertTrue(phone.current() instanceof LoginActivity);
		assertEquals(Phone.LOGIN, ((TextView) phone.view(R.id.userName)).getText().toString());
		assertEquals(Phone.PASSWORD, ((TextView) phone.view(R.id.passWord)).getText().toString());
	}

	@Test
	public void cancelledScanShowsTheFailure() throws Exception {
		toAddWatch();
		phone.tap(R.id.Button_scanlogin);
		// Back on the scanner counts as a cancelled scan.
		phone.back();
		assertTrue(phone.current() instanceof AddWatchActivity);
		assertEquals("扫描二维码失败", ShadowToast.getTextOfLatestToast());
	}
}

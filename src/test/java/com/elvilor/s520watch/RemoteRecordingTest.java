/*
 * Checks remote recording from the map's record button: the start request to the server, the
 * status texts, the downloaded voice file, and what happens when the watch is offline or the file
 * can't be stored. record gathers every screen text seen along the way, and assertInOrder then
 * checks that the expected texts came in that order.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvilor.s520watch.config.ManbuConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchserver.WatchServer;

/** The map's record button, the voice push, its download and playing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRecordingTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
		phone.logIn();
	}

	@After
	public void close() {
		phone.close();
	}

	/** Taps record and gathers what the screen shows until the text appears (at most 90 s). */
	private String record(String until) throws Exception {
		phone.view(R.id.imageButton_recored).performClick();
		// Texts are appended rather than replaced, so short-lived status texts still count.
		StringBuilder seen = new StringBuilder(phone.screen());
		for (int i = 0; i < 900 && seen.indexOf(until) < 0; i++) {
			phone.run(100);
			seen.append(phone.screen());
		}
		return seen.toString();
	}

	private static void assertInOrder(String seen, String... texts) {
		int at = 0;
		for (String t : texts) {
			// Each search starts where the previous text was found, which enforces the order.
			at = seen.indexOf(t, at);
			assertTrue(t + " missing or out of order in\n" + seen, at >= 0);
		}
	}

	@Test
	public void theRecordingArrivesIsDownloadedAndPlayed() throws Exception {
		String seen = record("录音播放完毕");
		assertInOrder(seen, "正在准备录音", "手表正在录音", "录音已收到", "正在播放录音", "录音播放完毕");
		JSONObject call = Phone.server().getCalls().stream().filter(c -> c.optString("Op").equals("SHX520StartRecord")).findFirst().get();
		// The start request names the logged-in watch.
		assertEquals(Phone.LOGIN, call.getJSONObject("Params").getString("Serialnumber"));
		File[] voices = new File(ManbuConfig.RECORED_DIR).listFiles();
		assertEquals(1, voices.length);
		// The stored voice must begin with the AMR file header.
		assertTrue(new String(Files.readAllBytes(voices[0].toPath()), "ISO-8859-1").startsWith("#!AMR\n"));
	}

	/** A second recording within five minutes is not cut off by the first one's time-out. */
	@Test
	public void aSecondRecordingOutlivesTheFirstsTimeOut() throws Exception {
		record("录音播放完毕");
		record("手表正在录音");
		// The phone runs for five minutes of its own time while watching for the interrupted text.
		assertFalse(phone.runUntil(300000, () -> phone.screen().contains("传输已中断")));
		// Removes the two recordings, so the next test finds the voice folder with only its own
		// file.
		for (File f : new File(ManbuConfig.RECORED_DIR).listFiles()) {
			f.delete();
		}
	}

	/** A voice that can't be stored ends in the interrupted text and plays nothing. */
	@Test
	public void aFailedDownloadIsNotPlayed() throws Exception {
		// The voice folder is a file here, so the download can't be written.
		File dir = new File(ManbuConfig.RECORED_DIR);
		File[] old = dir.listFiles();
		for (File f : old == null ? new File[0] : old) {
			f.delete();
		}
		dir.delete();
		// Recreates the parent folder so that an empty file can take the voice folder's place.
		dir.getParentFile().mkdirs();
		Files.write(dir.toPath(), new byte[0]);
		try {
			String seen = record("无法播放录音");
			assertInOrder(seen, "正在准备录音", "手表正在录音", "传输已中断", "无法播放录音");
			assertFalse(seen.contains("正在播放录音"));
		} finally {
			// Removes the file, so later tests can create the folder again.
			dir.delete();
		}
	}

	@Test
	public void anOfflineWatchRecordsNothing() throws Exception {
		WatchServer server = Phone.server();
		// The server's shared state is changed under its lock, as in every test that edits it.
		synchronized (server) {
			// DeviceOnLineState 1 is the value this test uses to make the watch offline.
			server.getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONObject("Location").put("DeviceOnLineState", 1);
		}
		String seen = record("录音失败");
		assertInOrder(seen, "正在准备录音", "手表不在线", "录音失败");
		assertFalse(seen.contains("手表正在录音"));
	}
}

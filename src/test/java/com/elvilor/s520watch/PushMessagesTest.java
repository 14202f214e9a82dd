/*
 * Drives the app end to end against the test server: each test logs a fresh Phone in, pushes
 * message rows to the logged-in watch account, and checks the notifications, the message center
 * rows and the open thread. Pushes and UI updates happen on other threads, so checks either wait
 * for a condition or go through expect, which runs the phone's clock until the text matches. The
 * rows and thread helpers turn the screen into one-line strings, so each check compares plain
 * text. Most tests reach the message center through the side menu and leave a thread with back.
 */
package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvilor.s520watch.activity.MainActivity;
import com.elvilor.s520watch.activity.PopMessageActivity;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Push messages, the message center and its threads, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	/**
	 * Two sender serial numbers, used as the From of pushed rows, so messages can belong to
	 * different threads.
	 */
	private static final String MING = "352000100012345", HONG = "352000100067890";
	private Phone phone;

	@Before
	public void logIn() throws Exception {
		phone = new Phone();
		phone.logIn();
	}

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void pushServiceRunsKeptAliveAndShowsBluetoothLoss() throws Exception {
		assertTrue(phone.isRunning(PopMessageService.class));
		// The service logs in to the push channel once at start; the second count below shows that
		// a restarted service logs in again.
		assertTrue(phone.waitFor(() -> Phone.calls("PushLogin") == 1));
		push(MING, 1, "", "SOS pressed");
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		phone.kill(PopMessageService.class);
		phone.run(12500);
		assertTrue("the watchdog alarm restarts the service", phone.isRunning(PopMessageService.class));
		assertTrue(phone.waitFor(() -> Phone.calls("PushLogin") == 2));
		// A type 3 row makes the app show the alert text checked on the next line, besides posting
		// a notification.
		push(MING, 3, "", "蓝牙丢失报警 Mingming");
		assertTrue(phone.waitFor(() -> phone.screen().contains("蓝牙丢失报警！")));
		assertEquals(2, notifications().size());
		// The notification title comes from the row's Title, which row always sets to "Mingming".
		assertEquals("Mingming: 蓝牙丢失报警 Mingming", notification(1));
		notifications().get(1).contentIntent.send();
		expect("Mingming | 蓝牙丢失报警 Mingming", this::thread);
	}

	@Test
	public void messageCenterOpensMarksAndDeletesThreads() throws Exception {
		push(MING, 1, "", "SOS pressed");
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		push(MING, 2, "", "I am fine");
		assertTrue(phone.waitFor(() -> notifications().size() == 2));
		assertEquals("Mingming: SOS pressed", notification(0));
		openMessageCenter();
		expect("报警消息 (1): SOS pressed\n回复消息 (1): I am fine\n", this::rows);
		ListView list = phone.view(R.id.template_messagecenter_listview);
		View first = list.getChildAt(0);
		// A row must be at least as tall as its name plus its last message, so neither line is cut
		// off.
		assertTrue(first.getHeight() >= first.findViewById(R.id.messagecenter_item_name).getHeight()
				+ first.findViewById(R.id.messagecenter_item_lastMessage).getHeight());
		list.performItemClick(first, 0, 0);
		expect("报警消息 | SOS pressed", this::thread);
		ListView thread = phone.current().findViewById(R.id.template_popmessage_listview);
		ImageView avatar = thread.getChildAt(0).findViewById(R.id.popmessage_listview_item_uIcon);
		assertEquals(R.drawable.avatar_watch, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		back();
		// The badge is gone once the thread has been opened, so opening a thread marks its
		// messages read.
		expect("报警消息: SOS pressed\n回复消息 (1): I am fine\n", this::rows);
		notifications().get(0).contentIntent.send();
		expect("报警消息 | SOS pressed", this::thread);
		back();
		View row = list.getChildAt(1);
		// Swiping the row 300 px to the left uncovers its delete holder, which is clicked next.
		phone.swipe(row, -300);
		row.findViewById(R.id.holder).performClick();
		phone.run(500);
		assertTrue(phone.screen().contains("[toast] 删除成功"));
		expect("报警消息: SOS pressed\n", this::rows);
		phone.tap(R.id.imageButton_setting);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.run(500);
		expect("", this::rows);
	}

	@Test
	public void messagesGroupByDescBeforeTypeAndTheRestTogether() throws Exception {
		// Backdating the first row by a minute makes it the older message of its group, so the
		// group's last message is "Low signal".
		Phone.server().push(Phone.LOGIN, row(MING, 3, "", "Battery low").put("CreateTime", minuteAgo()));
		push(MING, 4, "", "Low signal");
		push(MING, 1, "[SHX520_004_Location]", "At school");
		push(MING, 1, "", "SOS pressed");
		assertTrue(phone.waitFor(() -> notifications().size() == 2));
		openMessageCenter();
		// Types 3 and 4 share one row under the sender's Title, while a type 1 row with the
		// location Desc gets its own row beside the plain alarms.
		expect("Mingming (2): Low signal\n报警消息 (1): SOS pressed\n宝贝位置消息 (1): At school\n", this::rows);
		// deleting the alarm row keeps the location message of the same type
		View row = ((ListView) phone.view(R.id.template_messagecenter_listview)).getChildAt(1);
		phone.swipe(row, -300);
		row.findViewById(R.id.holder).performClick();
		expect("Mingming (2): Low signal\n宝贝位置消息 (1): At school\n", this::rows);
	}

	@Test
	public void openThreadShowsNewMessagesOfItsSender() throws Exception {
		Phone.server().push(Phone.LOGIN, row(HONG, 2, "", "Hong 1").put("CreateTime", minuteAgo()));
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		openMessageCenter();
		ListView list = phone.view(R.id.template_messagecenter_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		expect("回复消息 | Hong 1", this::thread);
		// The thread is already open, so the second message has to appear in it without reopening.
		push(HONG, 2, "", "Hong 2");
		expect("回复消息 | Hong 1 | Hong 2", this::thread);
	}

	@Test
	public void malformedPushIsDroppedAndTheNextOneArrives() throws Exception {
		assertTrue(phone.waitFor(() -> Phone.calls("PushLogin") == 1));
		// A truncated JSON body: the service must drop it and still handle the next push.
		Phone.server().pushRaw(MING, "{\"total\":1,\"rows\":[{\"From\":");
		push(MING, 2, "", "I am fine");
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		// Letting the phone run on shows that the broken push never becomes a notification of its
		// own.
		phone.run(500);
		assertEquals(1, notifications().size());
		assertEquals("Mingming: I am fine", notification(0));
		assertTrue(phone.isRunning(PopMessageService.class));
	}

	@Test
	public void messagesOfAVersion1DatabaseAreKept() throws Exception {
		push(MING, 2, "", "I am fine");
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		// Closing the app's database first means that, when the message center opens it again, it
		// finds the version 1 written here and must keep the stored message.
		DBManager.close(phone.app);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app.getDatabasePath(DataBaseHelper.dataBaseName).getPath(), null, 0);
		db.setVersion(1);
		db.close();
		openMessageCenter();
		expect("回复消息 (1): I am fine\n", this::rows);
	}

	@Test
	public void aMessageSentFromTheThreadEndsItsThread() throws Exception {
		// SendState 1 marks the message as sent from the app, so opening its thread sends it to
		// the server once.
		Phone.server().push(Phone.LOGIN, row(MING, 2, "", "Sent").put("SendState", 1));
		assertTrue(phone.waitFor(() -> notifications().size() == 1));
		notifications().get(0).contentIntent.send();
		expect("回复消息 | Sent", this::thread);
		assertTrue(phone.waitFor(() -> Phone.calls("PushMessage") == 1));
		// The sending worker must end after that single PushMessage instead of staying alive.
		assertTrue(phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$SendMessageThread"))));
	}

	/**
	 * Every row is unread and carries the same Title, so any test's notifications read "Mingming:
	 * text".
	 */
	private JSONObject row(String from, int type, String desc, String text) throws Exception {
		return new JSONObject().put("From", from).put("Title", "Mingming").put("MsgType", type).put("Desc", desc)
				.put("Context", text).put("IsRead", 0);
	}

	private static String minuteAgo() {
		// Server-style date, for example a clock of 1,000,060,000 ms gives "/Date(1000000000)/".
		return "/Date(" + (System.currentTimeMillis() - 60000) + ")/";
	}

	/**
	 * Pushes always go to the logged-in account; only the sender varies.
	 */
	private void push(String from, int type, String desc, String text) throws Exception {
		Phone.server().push(Phone.LOGIN, row(from, type, desc, text));
	}

	/** Lets the phone run until it shows what is expected (at most 20 s of its time). */
	private void expect(String expected, Callable<String> shown) throws Exception {
		// Each round advances the phone's clock by 100 ms; the short real sleep lets background
		// threads catch up. With 200 rounds the phone gets 20 s of its own time.
		for (int i = 0; i < 200 && !expected.equals(shown.call()); i++) {
			phone.run(100);
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a time-out fails with the expected and the shown
		// text side by side.
		assertEquals(expected, shown.call());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private String notification(int i) {
		Notification n = notifications().get(i);
		// Notifications are compared as "title: text".
		return n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT);
	}

	private void openMessageCenter() throws Exception {
		phone.tap(R.id.button_home_slidingmap);
		phone.run(500);
		ListView menu = phone.view(R.id.sliding_list);
		// The message center is entry 7 of the side menu.
		menu.performItemClick(menu.getChildAt(7), 7, 7);
		phone.run(1000);
	}

	private void back() throws Exception {
		phone.current().onBackPressed();
		// Waits until the main activity is current again, then gives its list time to reload.
		phone.waitFor(MainActivity.class);
		phone.run(500);
	}

	/** The message center's rows: name, unread badge, last message. */
	private String rows() {
		ListView list = phone.view(R.id.template_messagecenter_listview);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			TextView badge = r.findViewById(R.id.messagecenter_item_warn);
			b.append(((TextView) r.findViewById(R.id.messagecenter_item_name)).getText())
					.append(badge.isShown() ? " (" + badge.getText() + ")" : "").append(": ")
					.append(((TextView) r.findViewById(R.id.messagecenter_item_lastMessage)).getText()).append('\n');
		}
		return b.toString();
	}

	/** The open thread: its title and messages. */
	private String thread() {
		Activity a = phone.current();
		if (!(a instanceof PopMessageActivity)) {
			// An empty string while another activity is current makes expect keep waiting for the
			// thread to open.
			return "";
		}
		StringBuilder b = new StringBuilder(((TextView) a.findViewById(R.id.template_header_title)).getText());
		ListView list = a.findViewById(R.id.template_popmessage_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup m = list.getChildAt(i).findViewById(R.id.popmessage_listview_item_message);
			// The first child of each message view holds its text.
			b.append(" | ").append(((TextView) m.getChildAt(0)).getText());
		}
		return b.toString();
	}
}

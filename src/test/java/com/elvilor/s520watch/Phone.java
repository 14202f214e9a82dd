/*
 * Hosts one process of the app under Robolectric against a WatchServer shared by the whole JVM.
 * The constructor starts or resets that server and clears the app's static state; launch, toLogin
 * and logIn then drive the screens, while run and waitFor advance the main looper. After every
 * step, follow takes the activities and services the app started or stopped and builds them
 * through controllers. It keeps its own back stack with callers and request codes, and settle
 * finishes ended activities, hands back their results and resumes the new top. screen and view
 * read the shown windows from the top down, and calls and lastCall read the server's recorded
 * requests.
 */
package com.elvilor.s520watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.elvilor.s520watch.activity.GuideActivity;
import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.activity.MainActivity;
import com.elvilor.s520watch.activity.RunLoadingActivity;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.fragment.MapFragment;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.NetHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import watchserver.WatchServer;

/**
 * Plays the phone around the app under Robolectric, for the start command and the tests: the
 * stand-in server, the activities and services the app starts, its alarms and permissions, the
 * passing of time, and what the screen shows.
 */
public class Phone {

	/**
	 * The seed file the server starts from, and is reset to for every new Phone except one made
	 * inside restart.
	 */
	public static final String SEED = "stubs/watchserver/seed.json";
	/**
	 * LOGIN and PASSWORD are the seed account's credentials; the tests also use LOGIN as the
	 * serial of the account's first watch.
	 */
	public static final String LOGIN = "352000100012345", PASSWORD = "123456";

	/**
	 * Static, so one server serves every test in the JVM; only the first Phone starts it.
	 */
	private static WatchServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	/** The activity stack, oldest first. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * callers maps each activity to the activity that was on top when it started. requestCodes
	 * holds the code of an activity started for result. settle uses both to deliver
	 * onActivityResult.
	 */
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	/**
	 * Running services are keyed by class name, the name service(intent) resolves, so a repeated
	 * start reaches the same controller.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * toasts counts the toasts screen has already reported; screens numbers the picture files.
	 */
	private int toasts, screens;
	/** Writes a PNG of each printed screen under target/screens. */
	public boolean pictures;

	/** A new process of the app, against the seeded stand-in server. */
	public Phone() throws Exception {
		// Only the first Phone starts the server and points the app's domain property at it. Later
		// ones reset its state from the seed, except inside restart, which keeps it.
		if (server == null) {
			// the app's HTTPS clients trust the stand-in server's own test certificate
			System.setProperty("javax.net.ssl.trustStore", WatchServer.KEYSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", WatchServer.KEYSTORE_PASSWORD);
			server = WatchServer.start(SEED);
			System.setProperty("s520watch.domain", server.getAddress());
		} else if (!restarting) {
			server.reset(new FileInputStream(SEED));
		}
		// Static fields outlive a Phone in the same JVM, so the app's statics are reset here; a
		// stale user, device or cookie would otherwise carry into the next test.
		ApiExcutor.newInstance(app).stopThread();
		ManbuApplication.activityList.clear();
		ManbuApplication.chache.clear();
		ManbuConfig.curUser = null;
		ManbuConfig.CurDevice = null;
		ManbuConfig.CurGeography = null;
		ManbuConfig.lastOperateTime = 0;
		NetHelper.cook = null;
		LoginActivity.islogout = false;
		PopMessageService.isRunning = false;
		// Grants every permission the manifest requests, so no permission check stops a test.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		// Alarms the app sets fire as the looper's clock reaches them.
		ShadowAlarmManager.setAutoSchedule(true);
		// the phone plays any sound file the app gives its player, for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	public static WatchServer server() {
		return server;
	}

	/** Taps the launcher icon. */
	public Activity launch() {
		// Returns whatever is on top after the start.
		start(new Intent(app, RunLoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
		return current();
	}

	/** From the launcher to the login screen, as a new user goes (through the guide on a first run). */
	public LoginActivity toLogin() throws Exception {
		launch();
		show();
		// 4.5 s of phone time lets the loading screen move on to the guide or the login screen.
		run(4500);
		if (current() instanceof GuideActivity) {
			ViewPager pager = view(R.id.guide_activity_guide_page);
			// Shows each of the four guide pages in turn before the start button is tapped.
			for (int i = 0; i < 4; i++) {
				pager.setCurrentItem(i);
				run(500);
				show();
			}
			tap(R.id.guide_experience_start);
			show();
			tap(R.id.Button_login);
		}
		// Gives null if the login screen did not come up within the wait.
		return waitFor(LoginActivity.class);
	}

	/** Types the name and password on the login screen and taps login; the map screen, if it opens. */
	public MainActivity logIn(String login, String password) throws Exception {
		show();
		type(R.id.userName, login);
		type(R.id.passWord, password);
		tap(R.id.but_login);
		MainActivity main = waitFor(MainActivity.class);
		if (main != null) {
			// Waits for the map fragment in the list item container, then lets 2 s pass for its
			// first loads. A refused login skips this and returns null.
			waitFor(() -> MapFragment.class.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_listitem)));
			run(2000);
		}
		show();
		return main;
	}

	/** The seed's account on the map screen, from the launcher. */
	public MainActivity logIn() throws Exception {
		toLogin();
		return logIn(LOGIN, PASSWORD);
	}

	private void show() throws Exception {
		if (pictures) {
			print();
		}
	}

	public Activity current() {
		// The last controller holds the top activity; the result is null before anything has
		// started.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the given time pass on the phone's clock, while the app's threads run for real. */
	public void run(long ms) throws InterruptedException {
		// Advances the looper in 100 ms steps, with a short real sleep between them, so replies
		// posted by background threads land between steps and follow picks up new activities. For
		// example, run(4500) makes 45 steps; a ms that is not a multiple of 100 rounds up, so 150
		// runs 200.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
			follow();
		}
		follow();
	}

	/** Waits (real time, at most 10 s) until the condition holds, keeping the main thread going. */
	public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each of the 500 rounds runs the main looper's pending work and follow before testing the
		// condition; the 20 ms sleeps cap the wait at about 10 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits until the activity of this class is on top. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(final Class<T> cls) throws InterruptedException {
		// The wait's own result is ignored, and the check is made again, so a different top
		// activity gives null.
		waitFor(() -> cls.isInstance(current()));
		return cls.isInstance(current()) ? (T) current() : null;
	}

	/** Does what the phone does for the activities and services the app started or stopped. */
	public void follow() {
		Intent intent;
		// A started activity takes a request code only if the current top's next for-result start
		// holds the very same intent object.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Activity caller = current();
			int requestCode = -1;
			if (caller != null) {
				ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
				if (r != null && r.intent == intent) {
					requestCode = r.requestCode;
				}
			}
			start(intent, caller);
			// The code is stored only when a new activity went on top; a single-top reuse or an
			// outside intent adds none.
			if (requestCode >= 0 && current() != caller) {
				requestCodes.put(current(), requestCode);
			}
		}
		// A service started again reuses its controller and gets another startCommand. A new
		// service is created first, and the activity manager's running list is refreshed.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = services.get(service(intent));
			if (c == null) {
				c = Robolectric.buildService(serviceClass(intent), intent).create();
				services.put(service(intent), c);
				running();
			}
			c.withIntent(intent).startCommand(0, 1);
		}
		// Stopping a service that is not tracked does nothing.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(service(intent));
			if (c != null) {
				c.destroy();
				running();
			}
		}
		settle();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity caller) {
		try {
			// Intents that no component resolves are kept in outside, and screen lists them.
			ComponentName cn = intent.resolveActivity(app.getPackageManager());
			if (cn == null) {
				outside.add(intent);
				return;
			}
			ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// A single-top activity already on top gets onNewIntent instead of a second instance.
			if (top != null && top.get().getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				top.newIntent(intent);
				return;
			}
			// The old top is paused before the new activity is set up and stopped after it. A top
			// that is already finishing is left to settle.
			if (top != null && !top.get().isFinishing()) {
				top.pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.add(c);
			callers.put(c.get(), caller);
			if (top != null && !top.get().isFinishing()) {
				top.stop();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the finished activities, hands their results back and resumes the one on top. */
	private void settle() {
		boolean ended = false;
		// Walks from the top down, so removing by index keeps the lower indexes valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (a.isFinishing()) {
				stack.remove(i);
				c.pause().stop().destroy();
				Activity caller = callers.remove(a);
				Integer requestCode = requestCodes.remove(a);
				// Results go back only to activities started for result; a launch has no caller.
				if (caller != null && requestCode != null) {
					shadowOf(caller).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				ended = true;
			}
		}
		// The new top is restarted and resumed only when something ended; an unchanged stack is
		// left as it is.
		if (ended && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	private String service(Intent intent) {
		// The class name of the service the intent resolves to.
		return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(service(intent));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Tells the activity manager which services run. */
	private void running() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app.getPackageName(), name);
			list.add(info);
		}
		// Lets the app's running-service queries see what follow and kill track.
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(list);
	}

	public boolean isRunning(Class<? extends Service> cls) {
		return services.containsKey(cls.getName());
	}

	/** The windows on screen, bottom first: the activity, then its dialogs and pop-ups. */
	public List<View> windows() {
		List<View> list = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		// Root views come in the order WindowManagerGlobal lists them, and roots that are not
		// shown are skipped.
		for (String name : global.getViewRootNames()) {
			View v = global.getRootView(name);
			if (v != null && v.isShown()) {
				list.add(v);
			}
		}
		return list;
	}

	/** The shown view with this id in the topmost window that has one. */
	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		List<View> list = windows();
		// Searches from the topmost window, so a dialog's view wins over one with the same id
		// below it. It falls back to the activity's view even if that is not shown, and gives null
		// with no activity.
		for (int i = list.size() - 1; i >= 0; i--) {
			View v = list.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return (T) v;
			}
		}
		return current() == null ? null : (T) current().findViewById(id);
	}

	/** Taps the view with this id. */
	public void tap(int id) throws InterruptedException {
		View v = view(id);
		if (v == null) {
			// The failure names the id's resource entry and prints the whole screen.
			throw new AssertionError("nothing to tap: " + app.getResources().getResourceEntryName(id) + "\n" + screen());
		}
		v.performClick();
		// 300 ms of phone time lets the click's posted work and any started activity settle.
		run(300);
	}

	/** Types into the field with this id. */
	public void type(int id, String text) {
		EditText e = view(id);
		// A missing field fails with a NullPointerException, and a view that is not an EditText
		// fails with a ClassCastException.
		e.setText(text);
	}

	/** Every text shown: the activity, its dialogs and pop-ups, and the newest toast. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		for (View w : windows()) {
			texts(w, b);
		}
		// Each toast is reported only once. A later call shows a toast only if a new one came, so
		// tests that wait on toast text must keep the screen they matched.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			b.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		// Each outside intent is likewise listed once, by its action.
		for (; outsideShown < outside.size(); outsideShown++) {
			b.append("[opened outside] ").append(outside.get(outsideShown).getAction()).append('\n');
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) { // windows() holds shown roots; an info window has no parent
			return;
		}
		// Markers are not views, so each is printed with its title and position, followed by its
		// info window's texts when that window is shown.
		if (v instanceof MapView) {
			for (Marker m : ((MapView) v).getMap().getMarkers()) {
				b.append("[marker] ").append(m.getTitle()).append(" @ ").append(m.getPosition().latitude).append(',').append(m.getPosition().longitude).append('\n');
				if (m.isInfoWindowShown() && m.getInfoWindowView() != null) {
					texts(m.getInfoWindowView(), b);
				}
			}
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Blank texts are skipped, and others are trimmed and written one per line.
			if (t != null && t.toString().trim().length() > 0) {
				b.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** Prints the screen (the activity and its texts), with its picture when asked for. */
	public String print() throws Exception {
		Activity a = current();
		String name = a == null ? "(no activity)" : a.getClass().getSimpleName();
		String text = screen();
		System.out.println("=== " + name + "\n" + text);
		if (pictures && a != null) {
			View root = a.getWindow().getDecorView();
			// At least 1×1, so a root that has not been laid out still gives a bitmap.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Each window is drawn at its position on screen, so dialogs land over the activity.
			for (View w : windows()) {
				int[] at = new int[2];
				w.getLocationOnScreen(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				w.draw(canvas);
				canvas.restore();
			}
			// Files are numbered in print order; for example, the third picture taken on
			// MainActivity is 03-MainActivity.png.
			File f = new File("target/screens/" + String.format("%02d-%s.png", ++screens, name));
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(picture: " + f.getPath() + ")");
		}
		return text;
	}

	/** Closes what is open, as the process ends. */
	public void close() {
		Thread.setDefaultUncaughtExceptionHandler(null); // the app's crash handler ends with its process
		// Tears down from the top, skipping destroyed activities; a teardown that throws is
		// ignored.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isDestroyed()) {
				try {
					stack.get(i).pause().stop().destroy();
				} catch (RuntimeException e) {
					// an activity that was never fully shown
				}
			}
		}
		stack.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
		// Stops the app's request thread so it does not carry into the next Phone.
		ApiExcutor.newInstance(app).stopThread();
	}

	/** Activities of other apps the app started (the phone's settings...), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int outsideShown;

	/** Presses and releases Back. */
	public void back() throws InterruptedException {
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(300);
	}

	/** Drags a finger across the screen at height y from x = from to x = to, in ms, and lifts it. */
	public void swipe(int from, int to, int y, long ms) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		Activity a = current();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Makes ten moves at even steps. For example, from 0 to 500 over 100 ms gives moves at x =
		// 50, 100, … 500, one every 10 ms.
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, to, y, 0));
		run(500);
	}

	/** Drags a finger across the view from its middle, dx pixels to the side (down, moves, up). */
	public void swipe(View v, float dx) throws InterruptedException {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Index 0 is the down, index 11 the up, and 1 to 10 are moves; min(i, 10) puts the up
			// at the full dx.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, x + dx * Math.min(i, 10) / 10, y, 0);
			v.getRootView().dispatchTouchEvent(e);
			e.recycle();
		}
		run(300);
	}

	/** Taps the row at this position of the list (or grid) with this id. */
	public void tapItem(int listId, int position) throws InterruptedException {
		android.widget.AdapterView<?> list = view(listId);
		// Selecting the row scrolls it into view. The child index is the position minus the first
		// visible one; for example, position 8 with 5 as the first visible row is child 3.
		list.setSelection(position);
		run(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		run(300);
	}

	/** Picks the watch at this position of the map's drop-down, as the user does. */
	public void pickWatch(int position) throws InterruptedException {
		// Opens the drop-down, gives its list 1 s to load, taps the row, then taps the same button
		// once more.
		tap(R.id.layout_son_button);
		run(1000);
		tapItem(R.id.listView_device, position);
		tap(R.id.layout_son_button);
	}

	/** How many requests of this operation the server has had. */
	public static long calls(String op) {
		// Counts the recorded calls whose Op matches.
		return server().getCalls().stream().filter(c -> c.optString("Op").equals(op)).count();
	}

	/** The parameters of the server's newest request of this operation. */
	public static JSONObject lastCall(String op) throws Exception {
		List<JSONObject> calls = server().getCalls();
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).getString("Op").equals(op)) {
				return calls.get(i).getJSONObject("Params");
			}
		}
		// Fails the test when no such call was made, rather than returning null.
		throw new AssertionError("no " + op);
	}

	/** Drags a finger sideways over the row at this position of the list with this id, dx pixels right (left if negative). */
	public void swipeItem(int listId, int position, float dx) throws InterruptedException {
		android.widget.AdapterView<?> list = view(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Two moves, to half of dx and then the full dx; the up also stays at the full dx.
			float at = x + dx * Math.min(i, 2) / 2;
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, actions[i], at, y, 0));
		}
		run(300);
	}

	/** Ends the service as the system does when it needs the memory. */
	public void kill(Class<? extends Service> cls) {
		// Destroys the service without any stop request, then refreshes the running list; an
		// untracked class does nothing.
		ServiceController<? extends Service> c = services.remove(cls.getName());
		if (c != null) {
			c.destroy();
			running();
		}
	}

	/**
	 * Set only during restart, so the new Phone keeps the server's state.
	 */
	private static boolean restarting;
	private final Set<SurfaceView> surfaces = new HashSet<SurfaceView>();

	/** Ends this process of the app and starts a new one on the same phone; the phone's data and the server stay. */
	public Phone restart() throws Exception {
		close();
		restarting = true;
		try {
			app.onCreate(); // the new process starts its application (and its crash handler)
			return new Phone();
		} finally {
			// Cleared in finally, so a failed construction does not leave later Phones skipping
			// the reset.
			restarting = false;
		}
	}

	/** Shows the camera a preview frame (NV21 at its preview size), creating the preview surface of this view first. */
	public void camera(int surfaceView, byte[] frame) throws InterruptedException {
		SurfaceView v = view(surfaceView);
		// The surface callbacks fire only once per view; later frames go straight to the preview
		// callback.
		if (surfaces.add(v)) {
			for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(v.getHolder());
			}
		}
		((ShadowCamera) Shadow.extract(Lens.opened)).invokePreviewCallback(frame);
		run(300);
	}

	/** The phone's camera, which keeps the one the app opened; a test that scans names it in @Config(shadows = ...). */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		static Camera opened;

		@Implementation
		protected static Camera open() {
			// Keeps the camera it returns, so camera() can feed it frames.
			return opened = ShadowCamera.open(0);
		}
	}

	/**
	 * The phone's HTTPS for the app's DefaultHttpClient (robolectric.properties names it). Under Robolectric the
	 * platform's SSLSocketFactory (and so its trust and host checks) comes from android-all, which lacks the
	 * interface that the httpclient jar's Scheme wants; this hands it the host as the app named it.
	 */
	@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
	public static class PlatformHttps {
		@Implementation
		protected static SchemeRegistry createDefault() {
			final SSLSocketFactory platform = SSLSocketFactory.getSocketFactory();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", 443, new SchemeLayeredSocketFactory() {
				public Socket createSocket(HttpParams params) throws IOException {
					return platform.createSocket();
				}

				public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
					// getHostString gives the name without a reverse lookup. A null local address
					// binds to nothing, with port 0.
					return platform.connectSocket(sock, remote.getHostString(), remote.getPort(), local == null ? null : local.getAddress(), local == null ? 0 : local.getPort(), params);
				}

				public boolean isSecure(Socket sock) {
					return platform.isSecure(sock);
				}

				public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
					// The layered socket closes the plain socket under it when it is closed.
					return platform.createSocket(socket, target, port, true);
				}
			}));
			return registry;
		}
	}

	/** The map shown in the topmost window that shows one. */
	public MapView map() {
		List<View> list = windows();
		for (int i = list.size() - 1; i >= 0; i--) {
			MapView m = map(list.get(i));
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	private static MapView map(View v) {
		// A shown MapView is returned, while a leaf view or a hidden one gives null; otherwise
		// children are searched depth first.
		if (v instanceof MapView || !(v instanceof ViewGroup) || !v.isShown()) {
			return v instanceof MapView && v.isShown() ? (MapView) v : null;
		}
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			MapView m = map(((ViewGroup) v).getChildAt(i));
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/** Drags a finger over the view with this id, dy pixels down (up if negative). */
	public void swipe(int id, float dy) throws InterruptedException {
		View v = view(id);
		long t = android.os.SystemClock.uptimeMillis();
		// Coordinates are in the view's own frame: down at its centre, one move dy away, and the
		// up there. A negative dy such as -400 drags upward, which the list tests use to load
		// more.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, y + dy, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
		run(300);
	}

	/** The texts the view with this id draws itself (e.g. a progress ring's percentage). */
	public String drawn(int id) {
		final StringBuilder b = new StringBuilder();
		// Only drawText calls are recorded, one per line; all other drawing goes to the bare
		// canvas.
		view(id).draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				b.append(text).append('\n');
			}
		});
		return b.toString();
	}

	/** The text of the text view with this id. */
	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Lets phone time pass, at most ms, until the condition holds. */
	public boolean runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 100 ms step, so one that already holds returns at
		// once. For example, ms 250 allows three steps, 300 ms in all.
		for (long t = 0; !condition.getAsBoolean(); t += 100) {
			if (t >= ms) {
				return false;
			}
			run(100);
		}
		return true;
	}
}

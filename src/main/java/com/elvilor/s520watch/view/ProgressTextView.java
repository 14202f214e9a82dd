/*
 * Runs on a main-looper handler. dotTask appends a cycling dot suffix to baseText, nextTask shows
 * the next queued item, and hideTask hides the view. Each queued item is an Object[] of text,
 * delay, callback and hide flag. busy marks that an item is pending; while it is, outside setText
 * calls only update baseText, so the waiting texts are not overwritten.
 */
package com.elvilor.s520watch.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * A status line. startWordAnimation animates dots after the current text; the texts given to
 * simpleShowText and stopWordAnimation are queued and shown in turn, each for at least
 * SHOW_MS, and the line hides itself after the last one when asked to.
 */
public class ProgressTextView extends TextView {

	private static final int DOT_MS = 400, SHOW_MS = 1000, HIDE_MS = 2000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/** Set from TextView's constructor too, so it has no initializer. */
	private CharSequence baseText;
	private boolean dotting, busy;
	private int dots;
	private long lastShown;

	private final Runnable dotTask = new Runnable() {
		@Override
		public void run() {
			// dots cycles 1, 2, 3, 0, so the suffix goes ".", "..", "...", "" every 400 ms.
			dots = (dots + 1) % 4;
			showText("...".substring(0, dots));
			handler.postDelayed(this, DOT_MS);
		}
	};

	private final Runnable nextTask = new Runnable() {
		@Override
		public void run() {
			showNext();
		}
	};

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(GONE);
		}
	};

	/** The map's status line, made in code: hidden until something is shown. */
	public ProgressTextView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setBackgroundColor(0x99000000);
		setVisibility(GONE);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Dot frames leave baseText alone, so the suffix is added to the real text.
		if (!dotting) {
			baseText = text == null ? "" : text;
		}
		// while texts wait, a text set for the dots waits with them (startWordAnimation)
		if (!busy || dotting) {
			super.setText(text, type);
		}
	}

	/**
	 * Animates dots after the current text; while texts wait, after they have been shown. If one
	 * of them hides the line, their story is over and a new one starts: they are dropped and the
	 * text shows at once.
	 */
	public void startWordAnimation(boolean show) {
		boolean ended = false;
		for (Object[] item : queue) {
			ended |= (Boolean) item[3];
		}
		if (busy && !ended) {
			// The text set while busy is queued with no delay and a callback that restarts the
			// dots once it shows.
			queue.add(new Object[] { baseText.toString(), 0, new Runnable() {
				@Override
				public void run() {
					dots = 0;
					handler.postDelayed(dotTask, DOT_MS);
				}
			}, false });
			return;
		}
		// Starting fresh drops every pending item and callback, and lets the next text show
		// without waiting out SHOW_MS.
		queue.clear();
		busy = false;
		lastShown = 0;
		handler.removeCallbacks(nextTask);
		handler.removeCallbacks(hideTask);
		handler.removeCallbacks(dotTask);
		dots = 0;
		if (show) {
			setVisibility(VISIBLE);
		}
		// Shows baseText with no dots at once; the first dot comes 400 ms later.
		showText("");
		handler.postDelayed(dotTask, DOT_MS);
	}

	public void stopWordAnimation(int resId, int delayMs, Runnable callback, boolean hideAfter) {
		stopWordAnimation(getResources().getString(resId), delayMs, callback, hideAfter);
	}

	/**
	 * Stops the dots and shows text delayMs after the text before it was shown (or after this
	 * call), and never sooner than SHOW_MS after it; a null text shows nothing. hideAfter hides
	 * the line HIDE_MS later (at once for a null text) unless more is asked for meanwhile.
	 */
	public void stopWordAnimation(String text, int delayMs, Runnable callback, boolean hideAfter) {
		// A pending hide is cancelled because more text is coming.
		handler.removeCallbacks(hideTask);
		queue.add(new Object[] { text, delayMs, callback, hideAfter });
		if (!busy) {
			scheduleNext();
		}
	}

	public void simpleShowText(String text, boolean autoHide) {
		stopWordAnimation(text, 0, null, autoHide);
	}

	public void simpleShowText(int resId, boolean autoHide) {
		stopWordAnimation(resId, 0, null, autoHide);
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	private void scheduleNext() {
		busy = true;
		// If the last text showed at 10000 ms and it is now 10300, a 0 delay still waits 700 ms; a
		// 1500 delay waits 1500.
		long wait = Math.max((Integer) queue.peek()[1], lastShown + SHOW_MS - SystemClock.uptimeMillis());
		if (wait > 0) {
			handler.postDelayed(nextTask, wait);
		} else {
			showNext();
		}
	}

	private void showNext() {
		Object[] item = queue.poll();
		// busy is cleared before setText so the text is not held back as a waiting one.
		busy = false;
		// The queued text replaces any dot animation still running.
		handler.removeCallbacks(dotTask);
		String text = (String) item[0];
		if (text != null) {
			setText(text);
			setVisibility(VISIBLE);
			lastShown = SystemClock.uptimeMillis();
		}
		// The callback runs after the text is shown and before the next item is scheduled.
		if (item[2] != null) {
			((Runnable) item[2]).run();
		}
		if (!queue.isEmpty()) {
			scheduleNext();
		} else if ((Boolean) item[3] && text == null) {
			setVisibility(GONE);
		} else if ((Boolean) item[3]) {
			handler.postDelayed(hideTask, HIDE_MS);
		}
	}

	private void showText(String suffix) {
		// dotting lets this frame through while busy and keeps it out of baseText.
		dotting = true;
		setText((baseText == null ? "" : baseText) + suffix);
		dotting = false;
	}
}

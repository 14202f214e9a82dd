package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list of SlideView rows: every gesture is handed to the row under the finger, and a horizontal
 * one is left to that row alone (no scrolling, no item click).
 */
public class SlideDeleteListView extends ListView {

	private SlideView focused;
	private float downX, downY;
	private int mode;
	private final int touchSlop;

	public SlideDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			int p = pointToPosition((int) ev.getX(), (int) ev.getY());
			View v = p == INVALID_POSITION ? null : getChildAt(p - getFirstVisiblePosition());
			focused = v instanceof SlideView ? (SlideView) v : null;
			downX = ev.getRawX();
			downY = ev.getRawY();
			mode = 0;
		}
		if (focused != null) {
			focused.onRequireTouchEvent(ev);
		}
		if (mode == 0 && action == MotionEvent.ACTION_MOVE) {
			mode = SlideView.direction(ev.getRawX() - downX, ev.getRawY() - downY, touchSlop);
			if (mode == 1 && focused != null) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
		}
		if (mode == 1 && focused != null) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}

package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView that shows every touch event to its listener first, which hands it to the row
 * under the finger; a horizontal gesture is then left to that row (no scrolling, no click).
 */
public class SlideScrollView extends ScrollView {

	public interface OnChildViewTouchListener {
		void onChildViewTouchEvent(MotionEvent e);
	}

	private OnChildViewTouchListener listener;
	private float downX, downY;
	private int mode;
	private final int touchSlop;

	public SlideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnChildViewTouchListener(OnChildViewTouchListener listener) {
		this.listener = listener;
	}

	/**
	 * The descendant of parent, depth levels down (1: a direct child), that holds the screen
	 * point, or null.
	 */
	public View pointToView(int rawX, int rawY, ViewGroup parent, int depth) {
		int[] loc = new int[2];
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);
			child.getLocationOnScreen(loc);
			if (child.getVisibility() == VISIBLE && rawX >= loc[0] && rawX < loc[0] + child.getWidth()
					&& rawY >= loc[1] && rawY < loc[1] + child.getHeight()) {
				if (depth <= 1) {
					return child;
				}
				return child instanceof ViewGroup ? pointToView(rawX, rawY, (ViewGroup) child, depth - 1) : null;
			}
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getRawX();
			downY = ev.getRawY();
			mode = 0;
		}
		if (listener != null) {
			listener.onChildViewTouchEvent(ev);
		}
		if (mode == 0 && action == MotionEvent.ACTION_MOVE) {
			mode = SlideView.direction(ev.getRawX() - downX, ev.getRawY() - downY, touchSlop);
			if (mode == 1) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
		}
		return mode == 1 || super.dispatchTouchEvent(ev);
	}
}

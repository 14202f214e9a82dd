/*
 * Touch handler giving a rubber-band pull: the content follows the finger at a third of its travel
 * and animates back to rest over 300 ms.
 */
package com.elvilor.s520watch.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drags the touched view's content (its first child, or the view itself) a third of the finger's
 * vertical way, and lets it spring back on release.
 */
public class ElasticTouchListener implements View.OnTouchListener {

	private float downY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View target = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY();
			// Stops a running spring-back so it does not fight the new drag.
			target.animate().cancel();
			break;
		case MotionEvent.ACTION_MOVE:
			// A 90 px drag down moves the content 30 px.
			target.setTranslationY((event.getRawY() - downY) / 3);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			target.animate().translationY(0).setDuration(300).start();
			break;
		default:
			break;
		}
		// Every event is consumed, so the view's own click and scroll handling never sees them.
		return true;
	}
}

package com.elvilor.s520watch.view.date;

import android.content.Context;

/**
 * The screen's size in pixels.
 */
public class ScreenInfo {

	private final int height;

	public ScreenInfo(Context context) {
		height = context.getResources().getDisplayMetrics().heightPixels;
	}

	public int getHeight() {
		return height;
	}
}

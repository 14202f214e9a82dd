/*
 * Converts between dp, px and sp with the display's density, and fits a size into a box without
 * distortion.
 */
package com.elvilor.s520watch.utils;

import android.content.Context;

/**
 * Unit conversions and aspect-ratio sizing.
 */
public class ScreenUtils {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2sp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Scales srcW x srcH to fit dstW x dstH keeping its aspect ratio; a 0 side is unconstrained.
	 * Returns {width, height}.
	 */
	public static int[] adjustEqualityConstrain(int srcW, int srcH, int dstW, int dstH) {
		// Source 200x100 in a 100x100 box: 10000 ≤ 20000, so width limits and the result is {100,
		// 50}.
		if (dstH == 0 || (dstW != 0 && dstW * srcH <= dstH * srcW)) {
			return new int[] { dstW, dstW * srcH / srcW };
		}
		return new int[] { dstH * srcW / srcH, dstH };
	}
}

/*
 * An empty LinearLayout subclass that can be inflated from XML; it adds no views or behaviour.
 */
package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A calendar widget. MapFragment only keeps a field of this type and never shows one, so it has
 * no content.
 */
public class KCalendar extends LinearLayout {

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

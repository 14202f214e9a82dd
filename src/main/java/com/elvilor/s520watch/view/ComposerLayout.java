/*
 * init builds the control button and the item images. It then waits for the first layout that
 * gives the button a size. At that point it hands the menu the button's centre, the radius, the 0
 * to 180 degree arc, the duration and the items. setButtonsOnClickListener only reaches items that
 * init has already made, so init must run first.
 */
package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fan-out menu: a control button that opens the item buttons on an arc around it and closes
 * them again, through a CircularFloatingActionMenu. Each item's view id is its image's id.
 */
public class ComposerLayout extends RelativeLayout {

	/** The control button sits at the bottom centre; the items open upwards on a half circle. */
	public static final int CENTERBOTTOM = 0;

	private final CircularFloatingActionMenu menu;
	private RelativeLayout controlButton;
	private final List<View> items = new ArrayList<View>();

	public ComposerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		menu = new CircularFloatingActionMenu(context, null);
		// The menu is added first, so the control button added later draws on top of it.
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * itemImageResIds: the items' images (and ids); buttonRes, crossRes: the control button's
	 * background and icon; radius in px, duration in ms.
	 */
	public void init(int[] itemImageResIds, int buttonRes, int crossRes, int align, final int radius,
			final int duration) {
		controlButton = new RelativeLayout(getContext());
		controlButton.setBackgroundResource(buttonRes);
		ImageView cross = new ImageView(getContext());
		cross.setImageResource(crossRes);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The icon is centred inside the button; the button itself goes at the bottom centre of
		// this layout.
		lp.addRule(CENTER_IN_PARENT);
		controlButton.addView(cross, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		addView(controlButton, lp);
		for (int resId : itemImageResIds) {
			ImageView item = new ImageView(getContext());
			// Using the image resource as the view id lets a shared click listener tell items
			// apart by getId.
			item.setId(resId);
			item.setImageResource(resId);
			item.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The menu centres an item by its size, so it is sized before the menu gets it.
			item.measure(0, 0);
			item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
			items.add(item);
		}
		// The menu needs the control button's place, known after the first layout.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Before the button is laid out its width is 0, so this pass waits for a later
				// one.
				if (controlButton.getWidth() == 0) {
					return;
				}
				// Removing the listener first means the menu is initialised only once.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// The button's centre relative to the menu: a button at left 100, width 60, with
				// the menu at left 0 gives x = 130.
				menu.init(controlButton.getLeft() - menu.getLeft() + controlButton.getWidth() / 2,
						controlButton.getTop() - menu.getTop() + controlButton.getHeight() / 2, radius, 0, 180, duration,
						controlButton, items);
			}
		});
	}

	public void setButtonsOnClickListener(View.OnClickListener l) {
		for (View item : items) {
			item.setOnClickListener(l);
		}
	}

	public RelativeLayout getControlButton() {
		return controlButton;
	}
}

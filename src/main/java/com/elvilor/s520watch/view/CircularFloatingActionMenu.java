/*
 * Lays out a main view with option views that fly out along an arc around a fixed origin and fly
 * back when the main view is clicked again. init stores the geometry, then initAnimation adds each
 * option as a hidden child at the origin and builds its animations. An out animation moves each
 * option to the full radius, and a chained settle step then brings it back to two thirds of the
 * radius, where it rests. The in animation returns it to the origin. Two flags shared by all
 * listeners decide whether a click shows or closes the options, and block clicks while an
 * animation runs.
 */
package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CircularFloatingActionMenu extends FrameLayout {

	/**
	 * Trigger view; once init succeeds, each click on it toggles the options.
	 */
	private View main;

	private int radius = 200;
	/**
	 * Centre point, in this layout's coordinates, where hidden options sit and around which the
	 * arc is drawn.
	 */
	private int originX, originY;
	private long animationTime = 1200;

	private List<View> optionList;

	/**
	 * Set while an animation runs; clicks on the main view are ignored until an animation end
	 * listener clears it.
	 */
	private boolean isAnimationShowing = false;
	/**
	 * True while the options are gathered at the origin; decides between showing and closing, and
	 * the spin direction when animations are built.
	 */
	private boolean isHide = true;
	/**
	 * Per-option animations, added in optionList order, so index i of each list drives option i.
	 */
	private List<AnimationSet> out = new ArrayList<AnimationSet>();
	private List<AnimationSet> in = new ArrayList<AnimationSet>();
	/**
	 * Arc ends in degrees, measured counter-clockwise from the positive x axis, because y is
	 * negated before use.
	 */
	private double startDegree;
	private double endDegree;

	public CircularFloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stores the geometry and views, then builds the animations and attaches the toggle. With a
	 * null or empty list it returns before either step, so the main view gets no click listener.
	 */
	public void init(int originX, int originY, int radius, double startDegree,
			double endDegree, long animationTime, View main,
			List<View> optionList) {
		this.originX = originX;
		this.originY = originY;
		this.radius = radius;
		this.animationTime = animationTime;
		this.main = main;
		this.optionList = optionList;
		this.startDegree = startDegree;
		this.endDegree = endDegree;
		if (optionList == null || optionList.isEmpty()) {
			return;
		}
		initAnimation();
		main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimationShowing) {
					isAnimationShowing = true;
					if (isHide) {
						showOptions();
					} else {
						closeOptions();
					}
				}
			}
		});
	}

	/**
	 * Builds three animations per option. The out animation flies to the full radius, spinning and
	 * fading in. The settle step eases back to two thirds of the radius. The in animation returns
	 * to the origin.
	 */
	private void initAnimation() {
		double sweep = endDegree - startDegree;
		/************************************************** out anim *********************************************************/
		/********************************* 工具本身移动 ********************************/
		final int size = optionList.size();
		for (int index = 0; index < size; index++) {
			final View v = optionList.get(index);
			addView(v);
			v.setVisibility(View.INVISIBLE);
			centerMoveTo(v, originX, originY);

			int x = 0;
			int y = 0;
			// The first option sits at startDegree and the last at endDegree. With a single option
			// only this branch runs, so size - 1 is never a divisor.
			if (index == 0) {
				x = (int) (radius * Math.cos(Math.toRadians(startDegree)));
				y = -(int) (radius * Math.sin(Math.toRadians(startDegree)));

			} else if (index == size - 1) {
				x = (int) (radius * Math.cos(Math.toRadians(endDegree)));
				y = -(int) (radius * Math.sin(Math.toRadians(endDegree)));
			} else {
				// Example: 5 options, arc 0 to 180 and radius 200. Index 2 gets angle 90, so x = 0
				// and y = -200 (screen y grows downward).
				double angle = startDegree + (sweep * index / (size - 1));
				x = (int) (radius * Math.cos(Math.toRadians(angle)));
				y = -(int) (radius * Math.sin(Math.toRadians(angle)));
			}
			// Resting offset is two thirds of the arc point, truncated toward zero: x = 200, y =
			// -200 give endX = 133, endY = -133.
			final int endX = 2 * x / 3, endY = 2 * y / 3;
			int left = main.getLeft() + x * 2 / 3;
			int top = main.getTop() + y * 2 / 3;
			int right = main.getRight() + x * 2 / 3;
			int bottom = main.getBottom() + y * 2 / 3;

			// Translation is relative to the view's layout position, which is still the origin
			// here.
			TranslateAnimation outTranAni = new TranslateAnimation(0, x, 0, y);
			outTranAni.setFillAfter(false);
			outTranAni.setDuration(animationTime);

			AnimationSet outSet = new AnimationSet(true);
			outSet.addAnimation(outTranAni);

			/***************************** 自身旋转 *************************/
			float degree = 720f;
			// Spin direction is fixed when the animations are built; isHide starts true, so a
			// first init gives -720 degrees.
			if (isHide) {
				degree = -720f;
			}
			RotateAnimation rotateanim = new RotateAnimation(0f, degree,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			rotateanim.setFillAfter(true);
			rotateanim.setDuration(animationTime);

			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			// Opacity is reached in the first twentieth of the run: 1200 ms gives 60 ms.
			alphaAnimation.setDuration(animationTime / 20);

			outSet.addAnimation(rotateanim);
			outSet.addAnimation(alphaAnimation);
			out.add(outSet);

			/*
			 * 贴边
			 */
			final AnimationSet outAfterSet = new AnimationSet(true);
			// Starts where the out translation left the view, at full radius, and eases it in to
			// two thirds.
			TranslateAnimation outAfterTranAni = new TranslateAnimation(x, 2
					* x / 3, y, 2 * y / 3);
			outAfterTranAni.setFillAfter(true);
			outAfterTranAni.setDuration(animationTime);
			outAfterSet.addAnimation(outAfterTranAni);

			// The settle step is chained from onAnimationEnd, because an AnimationSet plays its
			// children together, not one after another.
			outSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					Log.w("out", "AnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Log.w("out", "AnimationEnd");
					v.startAnimation(outAfterSet);
				}
			});
			outAfterSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					Log.w("outAfterSet", "AnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Log.w("outAfterSet", "AnimationEnd");
					if (v != null) {
						// Clearing both flags here marks the menu open and lets the next click
						// close it.
						isAnimationShowing = false;
						isHide = false;
						// Moves the option to where it is drawn, so taps reach it there.
						v.clearAnimation();
						centerMoveTo(v, originX + endX, originY + endY);
						v.setVisibility(View.VISIBLE);
					}
				}
			});

			/****************************** in anim ***********************************************/
			/********************************* 工具本身移动 ********************************/
			TranslateAnimation inTranAni = new TranslateAnimation(0, -2 * x / 3,
					0, -2 * y / 3);
			inTranAni.setFillAfter(true);
			inTranAni.setDuration(animationTime);

			/***************************** 自身旋转 *************************/
			RotateAnimation rotateanim1 = new RotateAnimation(0f, degree,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			rotateanim1.setFillAfter(true);
			rotateanim1.setDuration(animationTime);

			AnimationSet inSet = new AnimationSet(true);
			inSet.addAnimation(inTranAni);
			inSet.addAnimation(rotateanim1);

			inSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					Log.w("inSet", "AnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Log.w("inSet", "AnimationEnd");
					isAnimationShowing = false;
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(animationTime * 2);
					v.startAnimation(alphaAnimation);
					// Puts the option back at the origin and hides it, so the next out translation
					// from 0 starts from there.
					centerMoveTo(v, originX, originY);
					v.setVisibility(View.INVISIBLE);
					v.clearAnimation();
					isHide = true;
				}
			});

			in.add(inSet);

		}
	}

	/**
	 * Sets margins so the view's centre lands on (toX, toY), using its current size: width 80 and
	 * toX 300 give leftMargin 260. The cast requires FrameLayout layout params.
	 */
	private void centerMoveTo(View v, int toX, int toY) {
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.leftMargin = toX - v.getWidth() / 2;
		lp.topMargin = toY - v.getHeight() / 2;
		v.setLayoutParams(lp);
	}

	/**
	 * Requires init with a non-empty list, because the out list is filled only there.
	 */
	public void showOptions() {
		for (int index = 0; index < optionList.size(); index++) {
			View v = optionList.get(index);
			v.startAnimation(out.get(index));
		}
	}

	/**
	 * Starts the in animations in the same index order as the out list.
	 */
	public void closeOptions() {
		for (int index = 0; index < optionList.size(); index++) {
			View v = optionList.get(index);
			v.startAnimation(in.get(index));
		}
	}
}

/*
 * Plays a falling-reward celebration after a pedometer task and offers a popup that leads on to
 * the parent-child interaction screen. onCreateView builds the view and popup once, reading the
 * "reward" argument into the popup text. While the fragment is between onResume and onStop, a
 * timer posts startAnimation to the UI thread four times a second. Each call adds one spinning
 * image that falls the height of the view and is removed after a short fade. The nav bar view
 * captured in initNavBar supplies the height that both the layout resize and the fall distance
 * subtract.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvilor.s520watch.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PedometerTaskCompleteFragment extends BaseFragment {

	private View tab;
	ImageButton btn_right;
	/**
	 * Bumped on every timer tick. Its parity picks the sign of each image's size offset and its
	 * spin direction.
	 */
	int count=0;
	private PopupWindow pop;
	private Button btn_cash_rewards;
	private Button btn_cancel_rewards;
	int screenWidth;
	int screenHeight;
	/**
	 * Base side of a falling image, one twelfth of the screen width, for example 60 px on a 720 px
	 * screen.
	 */
	int adjustWidth;

	private TextView textView_phone;

	private TextView text_name;

	private String reward;

	private Button button_sure;

	private Timer timer;

	private TimerTask timerTask;

	@Override
	public void initNavBar(View v) {
		// Only the first call stores the nav bar view. Its height is later used in onPreDraw and
		// startAnimation.
		if (btn_right == null) {
			this.tab = v;
			btn_right = (ImageButton) v
					.findViewById(R.id.imageButton_setting);
			btn_right.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.initPreviousPage();
		reward = this.getArguments().getString("reward");
		// The view and popup are built only once. Later calls return the cached rootView, so the
		// popup text keeps the reward read on the first call.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_pedometer_task_complete, null);
			btn_cash_rewards = (Button) rootView
					.findViewById(R.id.btn_cash_rewards);
			btn_cancel_rewards = (Button) rootView
					.findViewById(R.id.btn_cancel_rewards);
			screenWidth = context.getScreenPxWidth();
			screenHeight = context.getScreenPxHeight();
			adjustWidth = screenWidth / 12;
			View v1 = inflater.inflate(R.layout.popwindow_base_dialog1, null);
			// The popup is two thirds of the screen wide and two fifths of the screen tall.
			pop = new PopupWindow(v1, screenWidth * 2 / 3, screenHeight * 2 / 5);
			pop.setFocusable(true);
			pop.setOutsideTouchable(false);

			textView_phone = (TextView) v1.findViewById(R.id.textView_phone);
			text_name = (TextView) v1.findViewById(R.id.text_name);
			textView_phone.setText(R.string.task_reward);
			text_name.setText(getResources().getString(R.string.tips_task_reward)+reward);
			button_sure = (Button) v1.findViewById(R.id.button_sure);
			button_sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
					android.support.v4.app.FragmentTransaction transaction = context
							.getSupportFragmentManager().beginTransaction();
					// The replacement fragment takes its previous page from the
					// ParentChildrenInteractionFragment instance that the fragment manager already
					// holds.
					ParentChildrenInteractionFragment f = (ParentChildrenInteractionFragment) context
							.getFragment(
									context.getSupportFragmentManager(),
									ParentChildrenInteractionFragment.class);
					ParentChildrenInteractionFragment fragment = new ParentChildrenInteractionFragment();
					fragment.setPreviousPage(f.getPreviousPage());
					transaction.setCustomAnimations(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					transaction.replace(R.id.layout_fragment_listitem, fragment);
					transaction.commit();

				}
			});

			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping anywhere on the page toggles the popup.
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						pop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
					}
				}
			});
			// The tag marks whether the one-time resize below has run. Without it, every pre-draw
			// pass would set new layout params.
			rootView.setTag(false);
			ViewTreeObserver vto = rootView.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					if (!(Boolean) rootView.getTag()) {
						Log.w("onCreateView()", "重新校正布局!");
						// The height leaves out the nav bar, so this needs initNavBar to have
						// stored tab before the first draw.
						rootView.setLayoutParams(new FrameLayout.LayoutParams(
								screenWidth, screenHeight- tab.getHeight()));
						rootView.setTag(true);
					}
					return true;
				}
			});
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping in onStop ends the spawning of images while the page is not visible. onResume
		// starts it again.
		stopTimer();
	}
	private void startTimer() {
		// Cancelling first means repeated onResume calls never leave two timers adding images.
		stopTimer();
		timer = new Timer(true);
		timerTask = new TimerTask() {
			public void run() {
				// count changes on the timer thread. Only the view work is posted to the UI
				// thread.
				count++;
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						startAnimation();
					}
				});
			}
		};
		// The first image comes after 100 ms, then one every 250 ms.
		timer.scheduleAtFixedRate(timerTask, 100, 250);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	@Override
	protected boolean onScrollToMenu() {

		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		return true;
	}

	private void startAnimation() {
		AnimationSet set = new AnimationSet(true);
		Random r = new Random();
		int s = r.nextInt(2);
		final ImageView iv = new ImageView(context);
		// Example with adjustWidth 60: p is 0..29. On even counts w is 60..89, and on odd counts w
		// is 31..60.
		int p = r.nextInt(adjustWidth /2);
		int c = count%2==0?1:-1;
		int w = Math.abs(adjustWidth+ p*c);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(w,w);
		// The negative top margin places the image above the visible area before it falls.
		fl.topMargin = -200;
		fl.leftMargin = 0;
		iv.setLayoutParams(fl);
		// Example with w 60 (half 30): x1 10 becomes -10, x1 30 becomes 0, and x1 100 becomes 70.
		// Images can therefore start partly past either edge.
		int x1 = r.nextInt(screenWidth+w);
		w  = w/2;
		if(x1<w){
			x1 = -x1;
		}else if(x1==w){
			x1 = 0;
		}else{
			x1 = x1-w;
		}
		// The image starts half its size above its margin position.
		int y1 = -w;
		if(s%2==0){
			iv.setImageResource(R.drawable.reward_1);
		}else{
			iv.setImageResource(R.drawable.reward_2);
		}
		((FrameLayout)rootView).addView(iv);
		// X stays fixed, so the image falls straight down to half its size past the bottom of the
		// resized view.
		TranslateAnimation ta = new TranslateAnimation(
				Animation.ABSOLUTE, x1,
				Animation.ABSOLUTE, x1,
				Animation.ABSOLUTE, y1,
				Animation.ABSOLUTE, screenHeight+w-tab.getHeight());
		RotateAnimation ra;
		if(c==1){
			// Even counts turn 540 degrees (one and a half turns) in the negative direction, and
			// odd counts turn the other way.
			ra = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}else{
			ra = new RotateAnimation(0, 540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		set.addAnimation(ra);
		set.addAnimation(ta);
		// The spin and the fall share the 4 s duration. fillAfter holds the final position until
		// the fade starts.
		set.setDuration(4000);
		set.setFillAfter(true);
		set.setRepeatMode(0);
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fall, a 100 ms fade runs and then the image is removed from rootView,
				// so added views do not pile up.
				final AlphaAnimation alpha = new AlphaAnimation(1, 0);
				alpha.setDuration(100);
				alpha.setFillAfter(true);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						((FrameLayout)rootView).removeView(iv);
					}
				});
				iv.startAnimation(alpha);
			}
		});
		iv.startAnimation(set);
	}
}

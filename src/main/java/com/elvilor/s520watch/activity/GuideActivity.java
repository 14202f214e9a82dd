/*
 * Runs a four-page introduction in a full-screen ViewPager and sets isFirstRunApplication in
 * config as soon as it opens. initViews inflates the same page layout four times, sizes each image
 * from the screen width and tags only the fourth page. When the pager instantiates that page, the
 * start button's tag turns true and the button becomes visible. Selecting the fourth page then
 * lets adjustView size the button once, and tapping the button opens AddWatchActivity and finishes
 * this screen.
 */
package com.elvilor.s520watch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用引导页
 */
public class GuideActivity extends BaseActivity {

	private ViewPager mViewPager;

	private List<View> viewList = new ArrayList<View>();

	private TextView btn_guide_start_experience;

	// 屏幕宽度
	private int screenWidth;

	// 屏幕高度
	private int screenHeight;

	/**
	 * Guards adjustView so that its layout change is tried at most once per activity instance.
	 */
	private boolean hasAdjustView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//去除引导页的状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_guide);

		ManbuConfig.putInConfig(context, "isFirstRunApplication", true);

		screenWidth = getScreenPxWidth();
		screenHeight = getScreenPxHeight();

		initViews();
		registerListeners();
	}

	void adjustView() {
		if (!hasAdjustView) {
			// The tag stays false until instantiateItem reaches the fourth page. hasAdjustView is
			// set either way, so later calls do nothing even after the tag turns true.
			if ((boolean) btn_guide_start_experience.getTag()) {
				FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) btn_guide_start_experience.getLayoutParams());
				// The width is the screen width minus 160 dp in pixels, and leftMargin is half of
				// what is left, which centres the button. topMargin puts its top at three quarters
				// of the height, for example 1440 px on a 1920 px screen.
				lp.width = getScreenPxWidth() - ScreenUtils.dip2px(context, 160);
				lp.leftMargin = (getScreenPxWidth() - lp.width) / 2;
				lp.topMargin = (int) (getScreenPxHeight() * 0.75);
				btn_guide_start_experience.setLayoutParams(lp);
			}

			hasAdjustView = true;
		}
	}

	/**
	 * 页面适配
	 */
	private void adjustImage(final FrameLayout fl, final int imgId) {
		View guide_img = fl.findViewById(R.id.guide_img);
		FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) guide_img.getLayoutParams());
		// Passes 480 and 800 with the screen width and 0 to ScreenUtils; entries 0 and 1 of the
		// result become the image's width and height.
		int[] sizes = ScreenUtils.adjustEqualityConstrain(480, 800, screenWidth, 0);
		lp.width = sizes[0];
		lp.height = sizes[1];
		guide_img.setLayoutParams(lp);
		guide_img.setBackgroundResource(imgId);
	}

	@Override
	protected void initViews() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);

		FrameLayout g1 = (FrameLayout) mLayoutInflater.inflate(R.layout.guide_page, null);
		g1.setBackgroundColor(0xff4bb4dc);
		adjustImage(g1, R.drawable.transition_1);
		viewList.add(g1);

		FrameLayout g2 = (FrameLayout) mLayoutInflater.inflate(R.layout.guide_page, null);
		adjustImage(g2, R.drawable.transition_2);
		g2.setBackgroundColor(0xfff66965);
		viewList.add(g2);

		FrameLayout g3 = (FrameLayout) mLayoutInflater.inflate(R.layout.guide_page, null);
		adjustImage(g3, R.drawable.transition_3);
		g3.setBackgroundColor(0xff49c6c2);
		viewList.add(g3);

		FrameLayout g4 = (FrameLayout) mLayoutInflater.inflate(R.layout.guide_page, null);
		adjustImage(g4, R.drawable.transition_4);
		g4.setBackgroundColor(0xfff79452);
		viewList.add(g4);

		btn_guide_start_experience = (TextView) g4.findViewById(R.id.guide_experience_start);
		btn_guide_start_experience.setTag(false);
		// Only the fourth page carries a tag, so instantiateItem reads null on the other pages and
		// leaves the button alone.
		g4.setTag(true);

		mViewPager = (ViewPager) findViewById(R.id.guide_activity_guide_page);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList.get(position));
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(viewList.get(position));
				// The support PagerAdapter's default forwards to the View overload above, which
				// removes the same view again; removing a view that is no longer a child changes
				// nothing.
				super.destroyItem(container, position, object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = viewList.get(position);

				//刷新按钮的显示效果
				Boolean isEnd = (Boolean) v.getTag();
				if (null != isEnd && isEnd) {
					btn_guide_start_experience.setTag(true);
					btn_guide_start_experience.setVisibility(View.VISIBLE);
				}

				// Returning the view itself as the page key lets isViewFromObject match pages by
				// identity.
				container.addView(v, 0);
				return v;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}
		});

		//设置起始界面
		mViewPager.setCurrentItem(0);
	}

	@Override
	protected void registerListeners() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				// Index 3 is the last of the four pages in viewList.
				if (3 == page) {
					adjustView();
				}
			}

			@Override
			public void onPageScrolled(int curPage, float offsetPercent, int offset) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		btn_guide_start_experience.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddWatchActivity.class);
				context.startNewActivityPageToggle(intent);
				finish();
			}

		});
	}
}

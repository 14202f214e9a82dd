/*
 * Runs a sliding side menu beside a content area, plus a navigation bar (right_tab) whose left
 * margin follows the menu's right edge. Touch drags on the content move menuParams.leftMargin
 * between leftEdge (the negative menu width, hidden) and rightEdge (0, fully shown). On release,
 * distance and velocity thresholds choose between animating with ScrollTask and snapping back.
 * scrollToMenu and scrollToContent set scrollflag and call initViews, which swaps the fragments.
 * isMenuVisible changes only when a ScrollTask finishes. notifyToActivity serves fragment
 * requests, including loading the device list and choosing the current device.
 */
package com.elvilor.s520watch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.broadcastreceiver.XSKSystemBroadcastReceiver;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.DeviceSearchOpt;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.MobileDevicAndLocationSet;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.fragment.BaseFragment;
import com.elvilor.s520watch.fragment.ElectronicfenceFragment;
import com.elvilor.s520watch.fragment.FamilyProtectFragment;
import com.elvilor.s520watch.fragment.HistoryRouteFragment;
import com.elvilor.s520watch.fragment.MapFragment;
import com.elvilor.s520watch.fragment.MessageCenterFragment;
import com.elvilor.s520watch.fragment.ParentChildrenInteractionFragment;
import com.elvilor.s520watch.fragment.SchoolCheckFragment;
import com.elvilor.s520watch.fragment.SlidingFragment;
import com.elvilor.s520watch.fragment.TemperatureFragment;
import com.elvilor.s520watch.utils.RunningTaskUtil;
import com.elvilor.s520watch.utils.ScreenUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements View.OnTouchListener {
	/**
	 * Threshold in pixels per second for getScrollVelocity. Its signed value is also the starting
	 * step speed of ScrollTask: positive opens the menu and negative closes it.
	 */
	public static final int SNAP_VELOCITY = 50;

	/**
	 * Fragments on which a release gesture may open the menu, or, when the fragment is not the
	 * map, trigger doReturn on a close gesture.
	 */
	private static final Set<Class<? extends BaseFragment>> canScrollToMenuStore = new HashSet<Class<? extends BaseFragment>>();
	static {
		canScrollToMenuStore.add(MapFragment.class);
		canScrollToMenuStore.add(SchoolCheckFragment.class);
		canScrollToMenuStore.add(ElectronicfenceFragment.class);
		canScrollToMenuStore.add(FamilyProtectFragment.class);
		canScrollToMenuStore.add(TemperatureFragment.class);
		canScrollToMenuStore.add(ParentChildrenInteractionFragment.class);
		canScrollToMenuStore.add(MessageCenterFragment.class);
		canScrollToMenuStore.add(HistoryRouteFragment.class);
	}

	private int screenWidth;
	/**
	 * Minimum drag distance in pixels (30 dp), used by both release decisions.
	 */
	public int startMove;
	private Display mDisplay;
	private int menuPadding;
	/**
	 * Menu left margin when fully shown; leftEdge is the margin when fully hidden.
	 */
	private int rightEdge = 0;
	private int leftEdge;
	private float xDown;
	private float xMove;
	private float xUp;
	/**
	 * Written only at the end of ScrollTask.doInBackground, so during an animation it still holds
	 * the previous state.
	 */
	private boolean isMenuVisible;
	private View menu;
	private View content;
	private FrameLayout.LayoutParams menuParams;
	private FrameLayout.LayoutParams contentParams;

	private FragmentManager manager = null;
	private FragmentTransaction transaction = null;
	private CalendarView calendarView = null;
	private RelativeLayout layout = null;

	private ImageButton imageButton_home;
	private ImageButton imageButton_calendar;
	private RelativeLayout map_tab;
	private LinearLayout base_tab;
	private LinearLayout switch_tab;
	private View right_tab;
	private VelocityTracker mVelocityTracker;
	/**
	 * Set as soon as a scroll starts, before the animation ends, and read by initViews to choose
	 * which fragment to commit.
	 */
	public boolean scrollflag = false;
	private LinearLayout.LayoutParams lp_tab;
	/**
	 * Starts at 0, so the first back press always exceeds the 2000 ms window and shows the toast.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// Must run before the touch listener and scrollToContent, because both use menuParams and
		// the edges computed there.
		initValues();
		content.setOnTouchListener(this);

		manager = this.getSupportFragmentManager();
		updateView();
		// The menu already sits at leftEdge, so the task ends on its first step; the call sets
		// scrollflag to false and initViews installs the MapFragment.
		scrollToContent();

		isMessagePush = ManbuConfig.getFromConfig(context, 
								   "isMessagePush", Boolean.class);
		// A preference that was never stored defaults to enabled, and it is written back so later
		// reads find a value.
		if(isMessagePush == null)
			isMessagePush = true;
		
		enablePushMessage(isMessagePush, null);
							
		ManbuConfig.putInConfig(context, "isMessagePush", isMessagePush);

		if (isMessagePush) {
			Intent intent = new Intent(XSKSystemBroadcastReceiver.ACTION);
			intent.putExtra("OPTION", 1);
			// Schedules the broadcast with OPTION 1 through RunningTaskUtil using 12 * 1000 =
			// 12000 ms.
			RunningTaskUtil.runTimerAlarmTask(context, intent, 12 * 1000L);
			Log.w("onCreate()", "定时服务开启");
		}

		manager = this.getSupportFragmentManager();
	}
	
	/**
	 * Reports scrollflag, so it can be true while the menu is still sliding open.
	 */
	public boolean isMenuShowing(){
		return scrollflag;
	}
	// 当前Fragment显示之后导航栏可见性的相应更新
	@Override
	public void selectedTab() {
		BaseFragment fragment = (BaseFragment) manager
				.findFragmentById(R.id.layout_fragment_listitem);
		// 地图Fragment为特殊处理
		if(!(fragment instanceof MapFragment)){
			map_tab.setVisibility(View.GONE);
			if(fragment instanceof FamilyProtectFragment){  //安心一刻 切换UI
				base_tab.setVisibility(View.GONE);
				switch_tab.setVisibility(View.VISIBLE);
				right_tab = switch_tab;
			}else if(fragment instanceof HistoryRouteFragment){
				base_tab.setVisibility(View.VISIBLE);
				switch_tab.setVisibility(View.GONE);
				right_tab = base_tab;
			}else{
				base_tab.setVisibility(View.VISIBLE);
				switch_tab.setVisibility(View.GONE);
				right_tab = base_tab;
			}
		} else{
			switch_tab.setVisibility(View.GONE);
			map_tab.setVisibility(View.VISIBLE);
			base_tab.setVisibility(View.GONE);
			right_tab = map_tab;
		}
		
		// Assumes a fragment is present in the list item container. The chosen bar is handed to
		// the fragment so it can fill it.
		fragment.initNavBar(right_tab);
		// lp_tab and right_tab are cached here and moved later by onTouch, ScrollTask and
		// onMenuItemSelected, so this method must run before those.
		lp_tab = (android.widget.LinearLayout.LayoutParams) right_tab
				.getLayoutParams();
		ImageButton imageButton_return = null;
		// The map bar gets no return button wired here, so imageButton_return stays null in the
		// map case.
		if (right_tab == base_tab) {
			imageButton_return = (ImageButton) base_tab
					.findViewById(R.id.imageButton_return);
		} else if (right_tab == switch_tab) {
			imageButton_return = (ImageButton) switch_tab
					.findViewById(R.id.imageButton_switch_return);
		}
		if (imageButton_return != null)
			imageButton_return.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					context.getmFragment().doReturn();// 返回按钮的处理事件
				}
			});
	}

	// 菜单项点击事件
	private void onMenuItemSelected() {

		// A bar margin of 0 means the menu is hidden. The bar slides right by the menu width over
		// 2000 ms. onAnimationEnd then commits the margin, because TranslateAnimation only moves
		// the drawing, not the layout.
		if (lp_tab.leftMargin == 0) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
					menuParams.width, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
			animation.setDuration(2000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lp_tab.leftMargin = menuParams.width;
					right_tab.setLayoutParams(lp_tab);
				}
			});
			right_tab.startAnimation(animation);
		}
	}

	@Override
	protected void updateView() {
		super.updateView();
	}

	protected void initView() {
	}

	@Override
	protected void registerListeners() {
	}

	/**
	 * 初始化相关值
	 */
	private void initValues() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Example: a width of 1080 gives menuPadding (int) 194.4 = 194, a menu width of 886 and
		// leftEdge -886.
		screenWidth = wm.getDefaultDisplay().getWidth();
		startMove = ScreenUtils.dip2px(context, 30);
		mDisplay = getWindowManager().getDefaultDisplay();
		// 获取菜单距离右边的距离
		menuPadding = (int) (screenWidth * 0.18);

		content = findViewById(R.id.layout_fragment_content);
		menu = findViewById(R.id.layout_fragment_sliding);

		contentParams = (android.widget.FrameLayout.LayoutParams) content
				.getLayoutParams();
		menuParams = (android.widget.FrameLayout.LayoutParams) menu
				.getLayoutParams();

		menuParams.width = screenWidth - menuPadding;
		// 设置菜单距离左边的距离
		leftEdge = -menuParams.width;
		// 一开始的时候隐藏菜单
		menuParams.leftMargin = leftEdge;

		// The content keeps the full screen width, and the menu is placed over it by its margin.
		contentParams.width = screenWidth;

		imageButton_home = (ImageButton) findViewById(R.id.button_home_slidingmap);
		imageButton_calendar = (ImageButton) findViewById(R.id.button_calendar_slidingmap);
		map_tab = (RelativeLayout) findViewById(R.id.map_tab);
		base_tab = (LinearLayout) findViewById(R.id.base_tab);
		switch_tab = (LinearLayout) findViewById(R.id.switch_tab);
		// Every bar spans the full screen width, so shifting its margin by the menu width keeps
		// its size unchanged.
		map_tab.getLayoutParams().width = screenWidth;
		base_tab.getLayoutParams().width = screenWidth;
		switch_tab.getLayoutParams().width = screenWidth;
		base_tab.setVisibility(View.GONE);

		layout = (RelativeLayout) findViewById(R.id.layout_calendar);// 查看校园安全控件

		// Opens the menu when hidden. Otherwise it tells the fragments to hide the map view and
		// closes the menu 100 ms later.
		imageButton_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!isMenuVisible) {
					scrollToMenu();
				} else {
					notifyToFragment(MapFragment.NOTIFICATION_HIDE_MAPVIEW, null);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollToContent();
						}
					}, 100);
				}
			}
		});

		// 设置点击事件
		imageButton_calendar
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Hides the map view, then after 20 ms replaces the list item fragment
						// with SchoolCheckFragment. The transaction is on the back stack, so back
						// returns to the previous fragment.
						notifyToFragment(MapFragment.NOTIFICATION_HIDE_MAPVIEW, null);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								manager = getSupportFragmentManager();
								FragmentTransaction transaction = manager
										.beginTransaction();
								SchoolCheckFragment fragment = new SchoolCheckFragment();
								fragment.setPreviousPage(MapFragment.class);
								transaction.replace(R.id.layout_fragment_listitem,
										fragment);
								transaction.addToBackStack(null);
								transaction.commit();
							}
						}, 20);
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 创建VelocityTracker对象，并将触摸content界面的滑动事件加入到VelocityTracker当中。
		createVelocityTracker(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			// From hidden the margin is leftEdge + dx, and from shown it is 0 + dx, clamped to
			// [leftEdge, 0]. Example: leftEdge -886 and a 300 px drag from hidden give -586, which
			// puts the bar at 300.
			int distanceX = (int) (xMove - xDown);
			if (isMenuVisible)
				menuParams.leftMargin = distanceX;
			else
				menuParams.leftMargin = leftEdge + distanceX;
			if (menuParams.leftMargin < leftEdge)
				menuParams.leftMargin = leftEdge;
			else if (menuParams.leftMargin > rightEdge)
				menuParams.leftMargin = rightEdge;
			menu.setLayoutParams(menuParams);

			lp_tab.leftMargin = menuParams.leftMargin + menuParams.width; // 滑动时X轴方向获取差值，因为中间的
			// 参数中间的有一段距离，所以要加上导航栏的宽
			// menuParams.width;
			right_tab.setLayoutParams(lp_tab);

			break;
		case MotionEvent.ACTION_UP:
			BaseFragment fragment = (BaseFragment) this
					.getSupportFragmentManager().findFragmentById(
							R.id.layout_fragment_listitem);
			xUp = event.getRawX();
			// If the thresholds are not met, the menu snaps back to hidden. If they are met on a
			// fragment outside the set, nothing is changed.
			if (wantToShowMenu()) {
				if (shouldScrollToMenu()) {
					if (canScrollToMenuStore.contains(fragment.getClass()))// 地图界面左右滚动不能旋转折叠效果
						scrollToMenu();
				} else {// 菜单不显示
					menuParams.leftMargin = leftEdge;
					menu.setLayoutParams(menuParams);
					lp_tab.leftMargin = menuParams.leftMargin
							+ menuParams.width;
					right_tab.setLayoutParams(lp_tab);
				}
			} else if (wantToShowContent()) { // 地图界面左右滚动不能折叠效果
				if (shouldScrollToContent())
					if (fragment instanceof MapFragment)
						scrollToContent();
					else {
						if (canScrollToMenuStore
								.contains(fragment.getClass())) {
							fragment.doReturn();
						}
					}
				else {
					menuParams.leftMargin = rightEdge;
					menu.setLayoutParams(menuParams);
					lp_tab.leftMargin = menuParams.leftMargin
							+ menuParams.width;
					right_tab.setLayoutParams(lp_tab);
				}
			}
			// The tracker is released on every ACTION_UP, so the next gesture obtains a new one.
			recycleVelocityTracker();
			break;
		}
		// Consuming every event keeps the later MOVE and UP events coming to this listener.
		return true;
	}

	private boolean wantToShowContent() {
		// A release at the same x as the press matches neither direction check, so the margin left
		// by the drag stays as it is.
		return xUp - xDown < 0 && isMenuVisible;
	}

	private boolean wantToShowMenu() {
		return xUp - xDown > 0 && !isMenuVisible;
	}

	private boolean shouldScrollToMenu() {
		// Example on a 1080 px screen: a 400 px drag opens the menu at any speed (400 > 360),
		// while a 100 px drag needs more than 50 px/s.
		return xUp - xDown > startMove && getScrollVelocity() > SNAP_VELOCITY
				|| xUp - xDown > screenWidth / 3;
	}

	private boolean shouldScrollToContent() {
		// Closing is easier than opening: either the distance alone or the speed alone is enough.
		// The speed has no sign here, so direction is not checked.
		return xDown - xUp > startMove || getScrollVelocity() > SNAP_VELOCITY;
	}

	private void scrollToMenu() {
		// scrollflag is set right after the task starts, so initViews commits the menu fragment
		// while the slide is still running.
		new ScrollTask().execute(SNAP_VELOCITY);
		scrollflag = true;
		initViews();
	}

	private void scrollToContent() {
		new ScrollTask().execute(-SNAP_VELOCITY);
		scrollflag = false;
		initViews();
	}

	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 获取手指在content界面滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// computeCurrentVelocity(1000) gives pixels per second. Taking the absolute value drops
		// the direction.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	private void sleep(long ms) {
		try {
			// An interruption only prints its stack trace, and the loop continues.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		// Each call builds new fragment instances. Opening the menu replaces the sliding container
		// with a SlidingFragment tagged "sliding_fragment", and closing replaces the list item
		// container with a new MapFragment tagged "map_fragment".
		transaction = manager.beginTransaction();
		if (scrollflag) {

			MapFragment mapFragment = (MapFragment) getFragment(manager,
					MapFragment.class);

			if (mapFragment != null) {

				// When a MapFragment exists, this notification goes out here and again after the
				// replace, so fragments receive it twice.
				notifyToFragment(BaseFragment.NOTIFICATION_WHEN_SCROLL_TO_MENU, null);
			}

			SlidingFragment slidingfragment = new SlidingFragment();
			slidingfragment.setPreviousPage(SlidingFragment.class); // 设置“返回上一级”
																	// 界面专用
			
			transaction.replace(R.id.layout_fragment_sliding, slidingfragment,
					"sliding_fragment");

			// 设置指南针
			notifyToFragment(BaseFragment.NOTIFICATION_WHEN_SCROLL_TO_MENU, null);
		} else { // 默认整个界面为地图界面
			MapFragment mapFragment = new MapFragment();
			mapFragment.setPreviousPage(MapFragment.class); // 设置“返回上一级” 界面专用
			
			transaction.replace(R.id.layout_fragment_listitem, mapFragment,
					"map_fragment");

		}
		transaction.commit();
	}

	@Override
	public boolean notifyToActivity(int option, Map<String, Object> parameters) {

		switch (option) {
		case 1:
		// Option 1 shares the device-loading path with NOTIFICATION_INIT_DEVICE.
		case MapFragment.NOTIFICATION_INIT_DEVICE:
			mApiExcutor
					.excuteOnNewThread(
							Api.GetDeviceList,
							new ApiAction<MobileDevicAndLocationSet>() {

				@Override
				public MobileDevicAndLocationSet request(int apiId) {
					DeviceSearchOpt opt = new DeviceSearchOpt();
					MobileDevicAndLocationSet res = null;
					// The current user is restored from the cache when it is not in memory. With
					// no user the result stays null and the request is treated as failed.
					if (ManbuConfig.curUser == null)
						ManbuConfig.curUser = (User) getFromChache("curUser");

					if (ManbuConfig.curUser == null) {
						res = null;
					} else {
						// Queries page 1 with a size of 20, keyed by the current device serial
						// number.
						opt.setLoginName(ManbuConfig
								.getCurDeviceSerialnumber());
						opt.setPageIndex(1);
						opt.setIncludLow(true);
						opt.setPageSize(20);
						res = mNetHelper.GetDeviceList(opt,
								context);
					}

					return res;
				}

				@Override
				public boolean isSuccessed(
						MobileDevicAndLocationSet res) {
					// An empty row list also counts as failure, so response can rely on rows
					// existing.
					return super.isSuccessed(res)
							&& res.getRows() != null
							&& !res.getRows().isEmpty();

				}

				@Override
				public void response(
						ReturnValue returnValue) {
					MobileDevicAndLocationSet res = (MobileDevicAndLocationSet) returnValue.result;

					if (returnValue.isSuccess) {
						MobileDevicAndLocation device = null;
						List<MobileDevicAndLocation> deviceList = res
								.getRows();
						
						// A -1 entry allows every device type. Otherwise rows with a type outside
						// the store are removed in place, and i-- rechecks the row that shifts
						// into the freed slot. Example: for [A ok, B no, C], removing B at i=1
						// resets i to 0, then C is checked at i=1.
						if(!ManbuConfig.allowLoadDeviceStore.contains(-1)){
							for(int i=0; i<deviceList.size(); i++){
								MobileDevicAndLocation m = deviceList.get(i);
								if(!ManbuConfig.allowLoadDeviceStore.contains(m.getDeviceTypeID())){
									deviceList.remove(m);
									i--;
								}
							}
						}
						// The fresh row matching the current serial is preferred. If no row
						// matches, the old CurDevice object is kept. With no current device, the
						// first remaining row is taken.
						if (ManbuConfig.CurDevice != null) {
							for (MobileDevicAndLocation m : deviceList) {
								if (ManbuConfig.CurDevice.getSerialnumber()
										.equals(m
												.getSerialnumber())) {
									device = m;
									break;
								}
							}
							if (device == null)
								device = ManbuConfig.CurDevice;
						} else {
							device = deviceList.isEmpty() ? null
									: deviceList
											.get(0);
						}
						if (device != null) {
							ManbuConfig.switchDevice(context, device);

							notifyToFragment(
									2,
									null);
							notifyToFragment(
									MapFragment.NOTIFICATION_DEVICE_HAS_LOADED,
									null);
						} else {
							// No usable device after filtering: a toast is shown and logout
							// follows after 2000 ms.
							showToast(
									false,
									R.string.tips_the_app_can_not_support_this_user);
							new Handler().postDelayed(
									new Runnable() {

										@Override
										public void run() {
											ManbuConfig.Logout(context,
													null);
										}
									}, 2000);
						}
					} else {
						showToast(false,
								R.string.tips_no_device);
					}
					return;
				}
			}, null);
			break;
		case 4:
			scrollToContent();
			break;
		case BaseFragment.NOTIFICATION_RETURN_MENU:
			scrollToMenu();
			break;
		case BaseFragment.NOTIFICATION_RETURN_CONTENT:
			// parameters must contain "content". The menu closes without initViews, so the
			// existing fragment is shown rather than replaced by a new MapFragment.
			BaseFragment content = (BaseFragment) parameters.get("content");
			new ScrollTask().execute(-SNAP_VELOCITY);
			scrollflag = false;
			transaction = manager.beginTransaction();
			transaction.show(content);
			transaction.commit();
			break;
		case 5:
			onMenuItemSelected();
			break;
		default:
			break;
		}

		// The base class receives every option after the local handling.
		return super.notifyToActivity(option, parameters);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		@SuppressWarnings("unchecked")
		Class<? extends BaseFragment> tarFragment = (Class<? extends BaseFragment>) intent
				.getSerializableExtra("TargetFragment");

		// Both notifications go out for every new intent. Only a MapFragment target also gets the
		// message list, under "realTimeUpdatePopMessages".
		notifyToFragment(3, null);
		notifyToFragment(
				MessageCenterFragment.NOTIFICATION_RECEIVE_NEW_POPMESSAGE, null);

		if (tarFragment == MapFragment.class) {
			List<MG_UserMsgM> realTimeUpdatePopMessages = (List<MG_UserMsgM>) intent
					.getSerializableExtra("RealTimeUpdatePopMessages");
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("realTimeUpdatePopMessages", realTimeUpdatePopMessages);
			notifyToFragment(MapFragment.NOTIFICATION_RECEIVE_NEW_POPMESSAGE, parms);
		}
	}

	/**
	 * Moves the margin in steps whose size starts at |speed| - 1 and drops by 1 each step. When
	 * the step size would change sign, or the margin passes an edge, the margin is pinned to the
	 * target edge. Example: opening from -886, the steps 49, 48, … reach a sum of 874 after 23
	 * steps and 900 after 24. The margin would be 14, so it is clamped to 0.
	 */
	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {
		private int times = 1;

		@Override
		protected Integer doInBackground(Integer... speed) {
			// The margin is read once on the background thread. Intermediate values are only
			// published, and the UI thread applies them.
			int leftMargin = menuParams.leftMargin;
			// 根据传入的速度来滚动界面，当滚动到达左边界或右边界时，跳出循环。
			while (true) {
				double v0;
				if (speed[0] > 0) {
					v0 = speed[0] - 1.0 * times;
					if (v0 < 0) {
						leftMargin = rightEdge;
						break;
					}
					Log.i("info", "right");
				} else {
					v0 = speed[0] + 1.0 * times;
					if (v0 > 0) {
						leftMargin = leftEdge;
						break;
					}
					Log.i("info", "right");
				}

				times++;

				Log.i("info", v0 + "    " + times + "   " + 0.02 * times);
				leftMargin = (int) (leftMargin + v0);
				if (leftMargin < leftEdge) {
					leftMargin = leftEdge;
					break;
				} else if (leftMargin > rightEdge) {
					leftMargin = rightEdge;
					break;
				}
				publishProgress(leftMargin);

				// 为了要有滚动效果产生，每次循环使线程睡眠0毫秒。
				int W = mDisplay.getWidth();
				int sleeptime = W * 0;
				sleep(sleeptime);
			}
			// The visible state follows the requested direction, and it is written only after the
			// loop ends.
			if (speed[0] > 0)
				isMenuVisible = true;
			else
				isMenuVisible = false;
			return leftMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			// Runs on the UI thread, moving the menu and keeping the bar attached to its right
			// edge.
			menuParams.leftMargin = leftMargin[0];
			menu.setLayoutParams(menuParams);

			lp_tab.leftMargin = menuParams.width + menuParams.leftMargin; // 滑动时X轴方向获取差值，因为中间的
			// 参数中间的有一段距离，所以要加上导航栏的宽
			// menuParams.width;
			right_tab.setLayoutParams(lp_tab);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			menuParams.leftMargin = leftMargin;
			menu.setLayoutParams(menuParams);

			lp_tab.leftMargin = menuParams.width + menuParams.leftMargin; // 滑动时X轴方向获取差值，因为中间的
			// 参数中间的有一段距离，所以要加上导航栏的宽
			// menuParams.width;
			right_tab.setLayoutParams(lp_tab);

			// Only a fully opened menu (margin 0) triggers notification 6.
			if (menuParams.leftMargin == 0) {
				notifyToFragment(6, null);
			}
		}
	}

	// 点两次返回键结束应用
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first ACTION_DOWN of the back key is routed to onKeyDown. Repeats and
			// key-up events go to the base class.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				return onKeyDown(event.getKeyCode(), event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no current fragment, the first press shows a toast. A second press within 2000 ms
		// finishes the activity and ends the process.
		if (mFragment == null) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(context, R.string.tips_exit_app,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				context.finish();
				System.exit(0);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}

package com.elvilor.s520watch.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.route.Route;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.elvilor.s520watch.R;
import com.elvilor.s520watch.adapter.BluetoothDeviceListAdapter;
import com.elvilor.s520watch.adapter.DeviceAdapter;
import com.elvilor.s520watch.bluetooth.BluetoothEventManager;
import com.elvilor.s520watch.bluetooth.BluetoothService;
import com.elvilor.s520watch.bluetooth.ClsUtils;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device;
import com.elvilor.s520watch.entity.DeviceSearchOpt;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.MobileDevicAndLocationSet;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.gaode.Constants;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.RunningTaskUtil;
import com.elvilor.s520watch.utils.ScreenUtils;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.ComposerLayout;
import com.elvilor.s520watch.view.KCalendar;
import com.elvilor.s520watch.view.ProgressTextView;
import com.elvilor.s520watch.view.SlideScrollView;
import com.elvilor.s520watch.view.SlideView;
import com.elvilor.s520watch.view.date.JudgeDate;
import com.elvilor.s520watch.view.date.ScreenInfo;
import com.elvilor.s520watch.view.date.WheelMain;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面
 * 
 */
public class MapFragment extends BaseFragment implements AMap.OnMarkerClickListener,
		AMap.InfoWindowAdapter, AMapLocationListener,
		RouteSearch.OnRouteSearchListener {
	/**
	 * Codes exchanged with the host through mOnNotificationListener: INIT_DEVICE is sent from
	 * onActivityCreated when there is no current device, and the other three are handled by the
	 * callbacks registered in configNotification.
	 */
	public static final int NOTIFICATION_INIT_DEVICE = 0x1000001;
	public static final int NOTIFICATION_DEVICE_HAS_LOADED = 0x1000002;
	public static final int NOTIFICATION_RECEIVE_NEW_POPMESSAGE = 0x1000003;
	public static final int NOTIFICATION_HIDE_MAPVIEW = 0x1000005;
	/**
	 * Current map zoom. Both camera callbacks keep it in step and every animateCamera reuses it,
	 * so a refresh keeps the zoom level the user chose; the first refresh draw forces it back to
	 * 16.
	 */
	float zoom = 16;
	/**
	 * 1 -> 设备在线实时寻位 
	 * 2 -> 设备离线模拟追踪模式
	 * 3 -> 轨迹回放模式
	 * */
	public int model = -1;

	protected long exitTime = 0;
	int tracePointCount = 0;// 追踪页面点数记数

	private LocationManagerProxy mAMapLocManager = null;
	/**
	 * Polyline of the path drawn so far. It is created once latlngList holds two points, and set
	 * to null by ClearMap because aMap.clear() removes it from the map.
	 */
	Polyline lineCs = null;

	/**
	 * Points already drawn on the current path, used in mode 2 and in playback. A point equal to
	 * the last one is not appended, so the line never repeats a vertex.
	 */
	protected List<LatLng> latlngList = new ArrayList<LatLng>();

	private boolean IsNavgationDevice = false;
	private MapView mMapView;
	private AMap aMap;

	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private boolean isTimePopupOpen = false;

	private String date = null;
	private ImageButton btn_more;
	private GeocodeSearch geocodeSearch;
	private TextView tv_curent_address;
	private boolean canPlay = false;

	/**
	 * One slot per phone number: ButtonNo1, ButtonNo2, SOSNo and ListenNo in that order.
	 * loadDeviceDetail fills the slots and turns missing values into empty strings, so a save
	 * never sends null.
	 */
	private final String[] phoneNumbers = { "", "", "", "" };

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * 是否支持蓝牙
	 */
	private boolean isSupportBlueTooth = false;

	private BluetoothService mBluetoothService;

	/**
	 * Messenger to the bound BluetoothService. It is set in onServiceConnected and cleared on
	 * disconnect, and every sender checks it for null first.
	 */
	private Messenger mBluetoothServiceMessenger;

	public Timer nav_timer;

	private ImageButton imageButton_bluetooth;

	private ImageButton imageButton_search;

	private ImageButton imageButton_tem;

	private ImageButton imageButton_walk;

	private FrameLayout imageButton_location;

	private ImageView im_radar_scan;

	private ImageView im_radar_dian;

	private ImageButton imageButton_recored;

	private ImageView im_radar_loc;

	private ImageView im_radar_bg;

	private RelativeLayout rl_move;

	private ProgressTextView mProgressTextView;

	private List<String> lstDevices = new ArrayList<String>();

	private List<String> lstPairDev = new ArrayList<String>();

	/**
	 * Chooses how load treats a page: true appends the rows (load more), false replaces the list
	 * (refresh). The null checks in load only skip closing the pull-to-refresh spinner.
	 */
	private Boolean isLoadMore = false;

	private LinearLayout routeNav;

	private ImageButton routePre, routeNext;

	private Route route;

	private List<Route> routeResult;

	private RouteSearch routeSearch;

	private boolean isDeviceWantToDelete = false;

	private LinearLayout layout_son;

	private PopupWindow popwindow_son;

	private PopupWindow popwindow;

	private TextView textView_name;

	/**
	 * Rows shown in the device drop-down, shared with mDeviceAdapter. A refresh replaces the list
	 * and a load-more extends it.
	 */
	private List<MobileDevicAndLocation> list = null;

	private List<MobileDevicAndLocation> myDevice;

	private boolean flag = true;

	private DeviceAdapter mDeviceAdapter;

	private ComposerLayout map_menu;

	private PullableListView listView;

	private PullToRefreshLayout mPullToRefreshLayout;

	private ImageView header_goback;

	private Button ll_control;

	private Button ll_playback;

	private Button ll_monitor;

	/**
	 * Page number of the last requested device page. onLoadMore raises it before loading, and load
	 * lowers it again when that page fails or comes back empty, so the next pull asks for the same
	 * page.
	 */
	private int index = 1;

	/**
	 * True after callSystemBluetooth and false after bluetoothAnti_lost. When true,
	 * configBluetooth neither starts nor binds the service, and the receiver writes to
	 * mProgressTextView instead of the popup's state view.
	 */
	private boolean isCallSystemBluetooth = false;

	private LayoutInflater layoutInflater;

	/**
	 * Request code for the system Bluetooth settings screen; when that screen returns,
	 * onActivityResult reloads the device detail so the Bluetooth button matches the server.
	 */
	private static final int REQUEST_ENABLE_BT_BY_SYS = 0xEEE;

	private PopupWindow popupwindow_calendar;

	private KCalendar mKCalendar;

	private ImageView button_son_slidingmap;

	/**
	 * The four frames of the animated device marker. Both fill sites add them only when the list
	 * is empty, so they are never duplicated; onLowMemory and onDestroy recycle them.
	 */
	private ArrayList<BitmapDescriptor> markerList = new ArrayList<BitmapDescriptor>();

	/**
	 * Radar rotation started by babyPosition. Its listener starts the blinking dot when it begins
	 * and, when it ends, hides the radar views, shows the locator icon and clears the running
	 * flag.
	 */
	private Animation mLocationAnimation;

	private PowerManager pm;

	/**
	 * Screen-dim wake lock acquired in onResume and released in onPause, so the screen stays on
	 * only while this fragment is resumed.
	 */
	private PowerManager.WakeLock mWakeLock;

	private View calenderView;

	private View rootView;

	/**
	 * Thread that last ran the refresh TimerTask. updateUI polls its state so that the first-login
	 * locate waits until the stopped timer thread has finished.
	 */
	private Thread mTimerThread;

	/**
	 * Taken once from SharedPreferences "systemSet"/"isFirstLogin". When true, the first automatic
	 * locate is queued; it is cleared again when that locate's response arrives.
	 */
	private Boolean isFirstLogin = false;

	private boolean isFirstSetting = true;

	/**
	 * Latest position drawn. Live refresh takes it from the server; playback takes it from the
	 * trace queue.
	 */
	LatLng lastLatLng;

	/**
	 * Redraw counter for the refresh timer. On every sixth redraw it resets to 0 and shows the
	 * data-updated toast.
	 */
	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public void initNavBar(View v) {
		// Playback mode only. The button is set up once and opens the time-range popup; isTimePopupOpen
		// is true while that popup is open.
		if (model == 3) {
			// The null check keeps later calls from setting the title and click listener again.
			// isTimePopupOpen is cleared again by the popup's dismiss listener in makePopupWindow.
			if (btn_more == null) {
				TextView textView_title = (TextView) v
						.findViewById(R.id.textView_title);
				textView_title.setText(getResources().getStringArray(
						R.array.picName)[4]);
				btn_more = (ImageButton) v
						.findViewById(R.id.imageButton_setting);
				btn_more.setBackgroundDrawable(null);
				btn_more.setImageResource(R.drawable.gj_open);
				btn_more.setVisibility(View.VISIBLE);
				btn_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isTimePopupOpen) {
							btn_more.setImageResource(R.drawable.gj_open);
							isTimePopupOpen = false;
							Log.w("btn_more", "这段代码永远不会执行!");
						} else {
							btn_more.setImageResource(R.drawable.gj_close);
							isTimePopupOpen = true;
							doPlayBack(btn_more);
						}
					}
				});
			}
		}
	}

	/**
	 * A null default adapter means the phone has no Bluetooth, and then nothing is started or
	 * registered. The service is started and bound only for the in-app anti-lost mode, while the
	 * receiver is registered in both modes; onDetach undoes both under the same conditions.
	 */
	private void configBluetooth() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		isSupportBlueTooth = mBluetoothAdapter != null;
		if (isSupportBlueTooth) {
			if (!isCallSystemBluetooth) {
				Intent intent = new Intent(context, BluetoothService.class);
				context.startService(intent);
				context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			}
			// 注册广播接收器,接收蓝牙发现讯息
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND); // 每搜索到一个设备就会发送一个该广播
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothService.ACTION_BLUETOOTH_CONNECTED);
			filter.addAction(BluetoothService.ACTION_BLUETOOTH_DISCONNECT);
			filter.addAction(BluetoothService.ACTION_BLUETOOTH_CONNECT_FAIL);
			context.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * Builds the Bluetooth name a watch advertises from its serial number, using the last five hex
	 * digits. Integer.decode accepts decimal or 0x/# hex, so serial "1193046" becomes 0x123456,
	 * hex text "123456", suffix "23456" and the result "BT520_23456". The serial must yield at
	 * least five hex digits, or substring throws.
	 */
	private String deviceFilter(String serialnumber) {
		Integer no = Integer.decode(serialnumber);
		String str = Integer.toHexString(no);
		return "BT520_" + str.substring(str.length() - 5);
	}

	/**
	 * True only when bt_name equals the derived name of some device in myDevice; a null or empty
	 * myDevice gives false.
	 */
	private boolean isMyS520Watch(String bt_name) {
		if (myDevice != null && myDevice.size() != 0) {
			for (MobileDevicAndLocation m : myDevice) {
				if (bt_name.equals(deviceFilter(m.getSerialnumber()))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Fetches page pageIndex of the device list with the given page size on a new thread and fills the
	 * drop-down list. isLoadMore decides whether rows are appended (load more) or replace the list
	 * (refresh).
	 */
	private void load(int pageIndex, final int size) {

		// Stored in the field because the worker thread reads index, and the failure paths below
		// decrement it to undo onLoadMore's increment.
		this.index = pageIndex;
		new Thread() {

			@Override
			public void run() {

				NetHelper netHelper = NetHelper.getInstance();
				DeviceSearchOpt opt = new DeviceSearchOpt();
				opt.setLoginName(ManbuConfig.curUser.getLoginName());
				opt.setIncludLow(true);
				opt.setPageIndex(index);
				opt.setPageSize(size);
				final MobileDevicAndLocationSet set = netHelper.GetDeviceList(opt, context);

				// A null set means the request failed. Only the spinner is closed, and on
				// load-more the page counter steps back so the same page is retried.
				if (set == null) {
					if (null != isLoadMore) {
						if (isLoadMore) {
							index--;
							context.runOnUiThread(() -> mPullToRefreshLayout.loadmoreFinish(0));
						} else {
							context.runOnUiThread(() -> mPullToRefreshLayout.refreshFinish(0));
						}
					}
				} else {

					// The list, adapter and pull-to-refresh views are touched only on the UI
					// thread; the network call above runs on the worker thread.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (isLoadMore) {
								list.addAll(set.getRows());
							} else {
								list = set.getRows();
							}
							// An empty page closes the spinner and leaves the adapter untouched.
							// On load-more it also steps the page counter back, because the page
							// did not exist.
							if (set.getRows() == null || set.getRows().size() == 0) {
								if (null != isLoadMore) {
									if (isLoadMore) {
										index--;
										mPullToRefreshLayout.loadmoreFinish(0);
									} else {
										mPullToRefreshLayout.refreshFinish(0);
									}
								}
								return;
							}
							if (null != isLoadMore) {
								if (isLoadMore) {
									mPullToRefreshLayout.loadmoreFinish(0);
								} else {
									mPullToRefreshLayout.refreshFinish(0);
								}
							}
							// The adapter is created on the first successful page. Later pages
							// only hand it the list and notify it, so the ListView keeps its
							// adapter.
							if (mDeviceAdapter == null) {
								mDeviceAdapter = new DeviceAdapter(list, context);
								listView.setAdapter(mDeviceAdapter);
							} else {
								mDeviceAdapter.setList(list);
								mDeviceAdapter.notifyDataSetChanged();
							}

						}
					});
				}
			}
		}.start();

	}

	private View layout_fragment_listitem;

	private View tab;

	private FragmentTransaction transaction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initPreviousPage();

		Bundle parms = getArguments();

		// Mode comes first from the saved state written by onSaveInstanceState; if that holds
		// nothing, it comes from the "model" argument, which defaults to 1 (live view).
		if (savedInstanceState != null) {

			model = savedInstanceState.getInt("model", -1);

			if (model == -1) {

				model = parms.getInt("model", 1);
			}

		} else {

			model = parms.getInt("model", 1);
		}

		// rootView outlives view re-creation, so widgets and the MapView are built once;
		// onDestroyView detaches it from its old parent so it can be returned again here.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sliding_map, null);
		}

		// These views are looked up in the host activity, not in rootView: the fragment container,
		// the tab bar, the device-name bar and its arrow.
		layout_fragment_listitem = context.findViewById(R.id.layout_fragment_listitem);
		layoutInflater = inflater;

		tab = context.findViewById(R.id.tab);

		view_map = (LinearLayout) rootView.findViewById(R.id.view_map);

		map_menu = (ComposerLayout) rootView.findViewById(R.id.map_menu);

		imageButton_bluetooth = (ImageButton) rootView.findViewById(R.id.imageButton_bluetooth);
		imageButton_search = (ImageButton) rootView
				.findViewById(R.id.imageButton_search);
		imageButton_tem = (ImageButton) rootView
				.findViewById(R.id.imageButton_tem);
		imageButton_walk = (ImageButton) rootView
				.findViewById(R.id.imageButton_walk);
		imageButton_location = (FrameLayout) rootView
				.findViewById(R.id.imageButton_location);
		im_radar_scan = (ImageView) rootView.findViewById(R.id.im_radar_scan);
		// View tags act as flags across callbacks. The im_radar_scan key is true while a locate
		// animation runs, and the imageButton_recored key is true while a recording is in
		// progress.
		im_radar_scan.setTag(R.id.im_radar_scan, false);
		im_radar_dian = (ImageView) rootView.findViewById(R.id.im_radar_dian);
		im_radar_loc = (ImageView) rootView.findViewById(R.id.im_radar_loc);
		im_radar_bg = (ImageView) rootView.findViewById(R.id.im_radar_bg);

		imageButton_recored = (ImageButton) rootView
				.findViewById(R.id.imageButton_recored);
		imageButton_recored.setTag(R.id.imageButton_recored, false);

		rl_move = (RelativeLayout) rootView.findViewById(R.id.rl_move);

		layout_son = (LinearLayout) getActivity().findViewById(R.id.layout_son_button);

		textView_name = (TextView) getActivity().findViewById(R.id.device_name);

		button_son_slidingmap = (ImageView) getActivity().findViewById(R.id.button_son_slidingmap);

		// Only live mode wires the tool buttons, the device picker, the phone-number menu and the
		// locate animation; in playback mode they stay inert and are hidden below.
		if (model == 1) {
			imageButton_bluetooth.setTag(R.id.imageButton_bluetooth, false);
			imageButton_bluetooth.setOnClickListener(mOnClickListener);
			imageButton_search.setOnClickListener(mOnClickListener);
			imageButton_tem.setOnClickListener(mOnClickListener);
			imageButton_walk.setOnClickListener(mOnClickListener);
			imageButton_location.setOnClickListener(mOnClickListener);
			imageButton_recored.setOnClickListener(mOnClickListener);

			if (ManbuConfig.CurDevice != null) {
				textView_name.setText(ManbuConfig.CurDevice.getDeviecName());
			}

			final RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.map_tab);

			// Tapping the device bar toggles the device picker. The first tap builds the popup and
			// loads page 1 with 10 rows; later taps dismiss it or show it again.
			layout_son.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Spins the arrow 540 degrees around its centre; the popup's dismiss listener
					// spins it back by -540 degrees.
					Animation animation = new RotateAnimation(0.0f, 540.0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(1000);

					button_son_slidingmap.startAnimation(animation);
					if (popwindow_son == null) {
						LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View popView = mLayoutInflater.inflate(
								R.layout.popwindow_device, null);

						listView = (PullableListView) popView
								.findViewById(R.id.listView_device);
						listView.setFocusable(true);
						listView.setFocusableInTouchMode(true);
						// The popup spans the full width and a quarter of the screen height,
						// dropped below the map tab bar.
						popwindow_son = new PopupWindow(popView,
								ViewGroup.LayoutParams.MATCH_PARENT, context
										.getScreenPxHeight() / 4);
						popwindow_son
								.setAnimationStyle(R.style.popwin_anim_style);
						popwindow_son
								.setBackgroundDrawable(new BitmapDrawable());

						mPullToRefreshLayout = (PullToRefreshLayout) popView
								.findViewById(R.id.refresh_view);

						// 可获得焦点
						popwindow_son.setFocusable(true);
						// 刷新和加载
						mPullToRefreshLayout
								.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

									@Override
									public void onRefresh(
											PullToRefreshLayout arg0) {

										// A refresh reloads from page 1 with at least as many rows
										// as are already shown, and never fewer than 10: 23 rows
										// give load(1, 23), and 4 rows give load(1, 10).
										isLoadMore = false;

										int size = 0;

										if (list != null && list.size() > 0) {
											size = list.size();
										}

										if (size < 10) {
											size = 10;
										}

										load(1, size);
									}

									@Override
									public void onLoadMore(
											PullToRefreshLayout arg0) {
										// The index is advanced before loading; load decrements it
										// again when this page fails or is empty.
										isLoadMore = true;
										index++;
										load(index, 10);
									}

								});

						load(1, 10);

						popwindow_son.showAsDropDown(layout, 0, 0);

						popwindow_son
								.setOnDismissListener(new PopupWindow.OnDismissListener() {

									@Override
									public void onDismiss() {

										Animation animation = new RotateAnimation(
												0.0f,
												-540.0f,
												Animation.RELATIVE_TO_SELF,
												0.5f,
												Animation.RELATIVE_TO_SELF,
												0.5f);
										animation.setDuration(1000);

										button_son_slidingmap.startAnimation(animation);

									}
								});

						// Picking a device switches the global current device, clears the map and
						// redraws the marker, and fetches the new detail (fence, numbers,
						// Bluetooth). It then restarts the refresh timer so the next poll uses the
						// new serial.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								MobileDevicAndLocation data = (MobileDevicAndLocation) mDeviceAdapter.getItem(position);
								ManbuConfig.switchDevice(context, data);
								clearCircle();
								loadDeviceDetail();
								textView_name.setText(ManbuConfig.CurDevice.getDeviecName());
								mDeviceAdapter.notifyDataSetChanged();
								stopTimer();
								StartTime();
							}
						});
						button_son_slidingmap
								.setBackgroundResource(R.drawable.select_btn_1);
					} else if (popwindow_son.isShowing()) {

						popwindow_son.dismiss();

						button_son_slidingmap
								.setBackgroundResource(R.drawable.select_btn_0);

					} else {
						popwindow_son.showAsDropDown(layout, 0, 0);
					}
				}
			});

			// The four menu buttons use their drawable ids as view ids, which is why
			// mOnClickListener dispatches them by R.drawable constants to setPhoneNO.
			map_menu.init(new int[] { R.drawable.mum, R.drawable.dad,
					R.drawable.sos, R.drawable.listen }, R.drawable.nub_bd_1,
					R.drawable.nub_bd_0, ComposerLayout.CENTERBOTTOM,
					ScreenUtils.dip2px(context, 120), 400);
			// The Boolean tag is false until the one-time layout correction in onPreDraw has run.
			map_menu.setTag(false);
			map_menu.setButtonsOnClickListener(mOnClickListener);
			ViewTreeObserver vto = map_menu.getViewTreeObserver();
			// onPreDraw runs before every frame, and the tag limits the body to the first frame
			// after layout, when sizes and screen positions are known. initProgressTextView needs
			// the measured Bluetooth button. The margins shift rl_move so its centre sits on the
			// menu's control button: centres at (100,500) and (160,620) add 60 to leftMargin and
			// 120 to topMargin.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {

					if (!(Boolean) map_menu.getTag()) {
						Log.w("onCreateView()", "重新校正布局!");

						initProgressTextView();

						// 把rl_move的中心移到菜单控制按钮的中心
						RelativeLayout but = map_menu.getControlButton();
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rl_move
								.getLayoutParams();
						int[] position = new int[2];
						rl_move.getLocationOnScreen(position);
						int fromX = position[0] + rl_move.getMeasuredWidth() / 2;
						int fromY = position[1]
								+ rl_move.getMeasuredHeight() / 2;
						but.getLocationOnScreen(position);
						int toX = position[0] + but.getMeasuredWidth() / 2;
						int toY = position[1] + but.getMeasuredHeight() / 2;
						lp.leftMargin += toX - fromX;
						lp.topMargin += toY - fromY;
						rl_move.setLayoutParams(lp);
						map_menu.setTag(true);
					}
					return true;
				}
			});

			mLocationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loc);

			// Frame animation behind the record button. It runs while recording and is reset to
			// frame 0 whenever recording stops or fails.
			mAnimationDrawable = (AnimationDrawable) imageButton_recored.getBackground();

			mLocationAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							AlphaAnimation fadeInAnimation = new AlphaAnimation(
							// 添加一个淡入的动画
									0.0f, 1.0f);
							fadeInAnimation.setDuration(3000);
							fadeInAnimation.setRepeatCount(AlphaAnimation.INFINITE);
							im_radar_dian.startAnimation(fadeInAnimation);
							mProgressTextView.simpleShowText("", false);
							mProgressTextView.setText(R.string.tips_transfering);
							mProgressTextView.startWordAnimation(true);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							im_radar_bg.setVisibility(View.GONE);
							im_radar_scan.clearAnimation();
							im_radar_scan.setVisibility(View.GONE);
							im_radar_dian.setVisibility(View.GONE);
							im_radar_loc.setVisibility(View.VISIBLE);
							im_radar_dian.clearAnimation();
							im_radar_scan.setTag(R.id.im_radar_scan, false);
						}
					});
		}

		// Playback mode hides every live-mode control; its only entry point is the nav-bar button
		// set up in initNavBar.
		if (model == 3) {
			map_menu.setVisibility(View.GONE);
			rl_move.setVisibility(View.GONE);
			imageButton_bluetooth.setVisibility(View.GONE);
			imageButton_search.setVisibility(View.GONE);
			imageButton_tem.setVisibility(View.GONE);
			imageButton_walk.setVisibility(View.GONE);
		}

		manager = getFragmentManager();
		// The MapView is created once and kept inside rootView. Only live mode preloads the marker
		// frames here; the DEVICE_HAS_LOADED callback fills them when it finds the list empty.
		if (mMapView == null) {
			mMapView = new MapView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			view_map.addView(mMapView, lp);
			// False until the device marker has been drawn once, either by initDeviceInMap or by
			// the refresh timer.
			mMapView.setTag(R.id.layout_sliding_map, false);
			if (markerList.size() == 0 && model == 1) {
				markerList.add(BitmapDescriptorFactory
						.fromResource(R.drawable.mark_red_1));
				markerList.add(BitmapDescriptorFactory
						.fromResource(R.drawable.mark_red_2));
				markerList.add(BitmapDescriptorFactory
						.fromResource(R.drawable.mark_red_3));
				markerList.add(BitmapDescriptorFactory
						.fromResource(R.drawable.mark_red_4));
			}

		}
		// AMap's MapView needs the host's lifecycle calls forwarded. onCreate goes here, and
		// onResume, onPause, onSaveInstanceState and onDestroy are forwarded in the matching
		// callbacks.
		mMapView.onCreate(savedInstanceState);

		// Device detail is fetched only when a user is logged in. The location proxy is obtained
		// inside the same try, so a failure is only logged and mAMapLocManager stays null;
		// enableMyLocation and onDestroy check for that.
		try {
			if (ManbuConfig.curUser != null) {
				loadDeviceDetail();
			} else {
				Toast.makeText(context, R.string.tips_no_device, Toast.LENGTH_LONG).show();
			}
			mAMapLocManager = LocationManagerProxy.getInstance(context);
		} catch (Exception e) {
			Log.e("onCreate()", e);
		}
		// The wake lock is created with each view but acquired only in onResume.
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = this.pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		return rootView;

	}

	/**
	 * Recycles and drops the marker frames. The list is rebuilt the next time a fill site finds it
	 * empty: onCreateView with a new MapView, or the DEVICE_HAS_LOADED callback.
	 */
	@Override
	public void onLowMemory() {
		Log.w("onLowMemory()", "释放资源");
		for (int i = 0; i < markerList.size(); i++) {
			BitmapDescriptor b = markerList.get(i);
			b.recycle();
		}
		markerList.clear();
		super.onLowMemory();

	}

	private void showCalendarPopupwidow() {
	}

	/**
	 * The notification callbacks are registered before the activity is asked to set up a device,
	 * so a DEVICE_HAS_LOADED notification that follows already has its handler.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		configNotification();

		if (ManbuConfig.CurDevice == null) {
			mOnNotificationListener.notifyToActivity(
					NOTIFICATION_INIT_DEVICE, null);
		}

	}

	/**
	 * Called from onKeyDown on Back. Live mode ends the status animation and closes the Bluetooth
	 * and device popups. Playback mode closes the time popup and stops the trace timer. The result
	 * is false only outside live mode when there is no current device.
	 */
	@Override
	protected boolean onScrollToMenu() {

		if (model == 1) {
			if (mProgressTextView != null && mProgressTextView.isVisible()) {
				mProgressTextView.stopWordAnimation(null, 0, null, true);
				imageButton_search
						.setBackgroundResource(R.drawable.find_btn_0);
			}
			if (mBluetoothPopupWindow != null && mBluetoothPopupWindow.isShowing()) {
				mBluetoothPopupWindow.dismiss();
			}
			if (popwindow_son != null && popwindow_son.isShowing()) {
				popwindow_son.dismiss();
			}
		} else {
			if (ManbuConfig.CurDevice != null) {
				if (model == 3) {
					if (window != null && window.isShowing()) {
						window.dismiss();
					}
					stopTrace();
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Asks the server for a single location fix of the current device. The overridden isSuccessed
	 * also demands the body "0", so any other reply shows the failure toast.
	 */
	private void positionByPower_SavingMode() {
		mApiExcutor.excuteOnNewThread(Api.SHX520SigleAddressQuery, new ApiAction<String>() {

			@Override
			public String request(int apiId) {

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());

				return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
			}

			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result) && "0".equals(result);
			}

			@Override
			public void response(ReturnValue returnValue) {

				if (returnValue.isSuccess) {
					ToastUtil.show(context, R.string.tips_position_success);
				}else{
					ToastUtil.show(context, R.string.tips_position_fail);
				}
			}
		}, null);
	}

	private void positionByTraceMode() {

	}

	/**
	 * Registers the four notification callbacks against this fragment. Each returns true once it
	 * has handled or deliberately skipped the notification, and false when there is no current
	 * device or no message payload.
	 */
	private void configNotification() {

		mOnNotificationListener.configNotification(
				NOTIFICATION_WHEN_WORK_MODE_CHANGED, this,
				new ActionCallBack() {

					@Override
					public boolean call() {
						if (model == 1 && ManbuConfig.S520WORK_MODE != 1) {
							int i = ManbuConfig.S520WORK_MODE;
						}
						return true;
					}

				});

		mOnNotificationListener.configNotification(
				NOTIFICATION_DEVICE_HAS_LOADED, this, new ActionCallBack() {

					@Override
					public boolean call() {
						// A hidden fragment ignores the notification. Otherwise the marker is
						// drawn only if the device has not been drawn yet, so a repeated load does
						// not add a second marker.
						if (isHidden()) {
							return true;
						}

						if (ManbuConfig.CurDevice != null) {
							textView_name.setText(ManbuConfig.CurDevice.getDeviecName());
							Log.d("ActionCallBack", "设备加载成功!");
							// The R.id.layout_sliding_map tag stays false until initDeviceInMap
							// or the refresh timer has drawn the device once.
							if (!(Boolean) mMapView.getTag(R.id.layout_sliding_map)) {
								// The frames may have been freed by onLowMemory, and
								// initDeviceInMap passes this list as the marker's icons, so it is
								// refilled first.
								if (markerList.size() == 0) {
									markerList.add(BitmapDescriptorFactory
											.fromResource(R.drawable.mark_red_1));
									markerList.add(BitmapDescriptorFactory
											.fromResource(R.drawable.mark_red_2));
									markerList.add(BitmapDescriptorFactory
											.fromResource(R.drawable.mark_red_3));
									markerList.add(BitmapDescriptorFactory
											.fromResource(R.drawable.mark_red_4));
								}
								initDeviceInMap();
							}
						} else {
							return false;
						}

						return true;
					}

				});
		mOnNotificationListener.configNotification(
				NOTIFICATION_HIDE_MAPVIEW, this, new ActionCallBack() {

					@Override
					public boolean call() {

						if (!isHidden()) {
							// Hides the MapView while this fragment is visible, as the temperature
							// and walk buttons also do before replacing this fragment.
							mMapView.setVisibility(View.INVISIBLE);
						}

						return true;
					}

				});
		mOnNotificationListener.configNotification(NOTIFICATION_RECEIVE_NEW_POPMESSAGE, this, new ActionCallBack() {

					@Override
					public boolean call() {

						if (isHidden()) {
							return true;
						}

						// The payload comes from getParms under "realTimeUpdatePopMessages", and
						// only the newest entry (the last element) is examined.
						Object object = getParms()
								.get("realTimeUpdatePopMessages");

						if (object != null) {
							List<MG_UserMsgM> realTimeUpdatePopMessages = (List<MG_UserMsgM>) object;
							MG_UserMsgM umm = realTimeUpdatePopMessages
									.get(realTimeUpdatePopMessages.size() - 1);

							// In live mode the message's desc is compared with exact tag strings.
							// A Bluetooth disconnect shows the lost alarm, a location message only
							// logs, and a voice message fetches the recording.
							if (model == 1) {
								if ("[SHX520_0088_Bluetooth_disconnect]".equals(umm.getDesc())) {
									mProgressTextView.stopWordAnimation(R.string.bluetooth_lost_alarm, 0, null, true);
								}

								if ("[SHX520_004_Location]".equals(umm.getDesc())) {
									Log.d(TAG, "宝贝定位成功!");
								}
								else if ("[SHX520_434B_Voice]".equals(umm.getDesc())) {
									Log.d(TAG, "设备录音成功!");
									// The voice file is fetched only while a recording is in
									// progress, so a voice message that arrives after the user
									// cancelled is ignored.
									if ((Boolean) imageButton_recored.getTag(R.id.imageButton_recored)) {
										mProgressTextView.stopWordAnimation(R.string.tips_transmission_completed, 0, null, false);
										if (httpUtils == null) {
											httpUtils = new HttpUtils();
										}

										// The download URL and the local path are both built from
										// the message context; the local file gets the ".awr"
										// extension.
										String url = ManbuConfig.RECORED_URL_BEFORE + umm.getContext();

										voiceUrl = ManbuConfig.RECORED_DIR + umm.getContext() + ".awr";

										httpUtils.download(url, voiceUrl, true, true, new RequestCallBack<File>() {

											@Override
											public void onFailure(HttpException arg0, String arg1) {
												Log.e("onFailure()", arg0.getMessage());
												File f = new File(voiceUrl);
												if (f.exists()) {
													f.delete();
												}
												mProgressTextView.stopWordAnimation(R.string.tips_transmission_interrupted, 1000, null, false);
												mProgressTextView.stopWordAnimation(R.string.tips_can_not_play_tape, 0, null, true);
												mAnimationDrawable.stop();
												mAnimationDrawable.selectDrawable(0);
												mHandler.removeCallbacksAndMessages(imageButton_recored);
												imageButton_recored.setTag(R.id.imageButton_recored, false);
												canPlay = false;
											}

											@Override
											public void onLoading(long total,long current, boolean isUploading) {
											}

											@Override
											public void onCancelled() {
											}

											@Override
											public void onSuccess(ResponseInfo<File> arg0) {
												// canPlay is set and voiceUrl is replaced by the
												// path of the file actually written. stopPlaying
												// then releases any earlier player and sets canPlay
												// as well, so startPlaying plays this file once.
												canPlay = true;
												File f = arg0.result;
												voiceUrl = f.getAbsolutePath();
												mHandler.removeCallbacksAndMessages(imageButton_recored);
												mProgressTextView.stopWordAnimation(R.string.tips_transmission_completed, 1000, null, false);
												mProgressTextView.stopWordAnimation(R.string.tips_recored_success, 1000, null, false);
												mAnimationDrawable.stop();
												mAnimationDrawable.selectDrawable(0);
												imageButton_recored.setTag(R.id.imageButton_recored,false);
												stopPlaying();
												startPlaying(voiceUrl);
											}
										});
									}
								}
							}
						} else {
							return false;
						}

						return true;
					}

				});
	}

	/**
	 * Highlights one of the four tool buttons and resets the other three; any other id leaves all
	 * four unchanged.
	 */
	private void selectedButton(ImageButton but) {
		switch (but.getId()) {
		case R.id.imageButton_bluetooth:
			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_1);
			imageButton_search.setBackgroundResource(R.drawable.find_btn_0);
			imageButton_tem.setBackgroundResource(R.drawable.tem_btn_0);
			imageButton_walk.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.imageButton_search:
			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_0);
			imageButton_search.setBackgroundResource(R.drawable.find_btn_1);
			imageButton_tem.setBackgroundResource(R.drawable.tem_btn_0);
			imageButton_walk.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.imageButton_tem:
			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_0);
			imageButton_search.setBackgroundResource(R.drawable.find_btn_0);
			imageButton_tem.setBackgroundResource(R.drawable.tem_btn_1);
			imageButton_walk.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.imageButton_walk:
			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_0);
			imageButton_search.setBackgroundResource(R.drawable.find_btn_0);
			imageButton_tem.setBackgroundResource(R.drawable.tem_btn_0);
			imageButton_walk.setBackgroundResource(R.drawable.walk_btn_1);
			break;

		default:
			break;
		}

	}

	private Device device;
	private PopupWindow popupWindow;
	private View popView;
	private TextView textView_phone;

	private EditText editText;
	private Button button_sure;
	private Button button_cancel;
	private String nameString;

	/**
	 * Shared by the tool buttons and the four menu buttons. Search and locate need a current
	 * device; temperature and walk leave this screen; record toggles recording.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageButton_bluetooth:
				callSystemBluetooth();
				break;
			case R.id.imageButton_search:
				if (null == (ManbuConfig.CurDevice)) {
					ToastUtil.show(context, R.string.tips_no_device);
				} else {
					selectedButton(imageButton_search);
					searchDevice();
				}
				break;
			case R.id.imageButton_tem:
				// The MapView is hidden at once, and the fragment is replaced 100 ms later on
				// mHandler. The transaction goes on the back stack so Back returns here, and the
				// button image is reset after the commit.
				imageButton_tem.setBackgroundResource(R.drawable.tem_btn_1);
				mMapView.setVisibility(View.INVISIBLE);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
						TemperatureFragment mTemperatureFragment = new TemperatureFragment();
						mTemperatureFragment.setPreviousPage(MapFragment.class);
						transaction.replace(R.id.layout_fragment_listitem, mTemperatureFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						imageButton_tem.setBackgroundResource(R.drawable.tem_btn_0);
					}
				}, 100);
				break;
			case R.id.imageButton_walk:
				imageButton_walk.setBackgroundResource(R.drawable.walk_btn_1);
				mMapView.setVisibility(View.INVISIBLE);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
						ParentChildrenInteractionFragment mParentChildrenInteractionFragment = new ParentChildrenInteractionFragment();
						mParentChildrenInteractionFragment.setPreviousPage(MapFragment.class);
						transaction.replace(R.id.layout_fragment_listitem, mParentChildrenInteractionFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						imageButton_walk.setBackgroundResource(R.drawable.walk_btn_0);
					}
				}, 100);
				break;
			case R.id.imageButton_location:
				if (null == (ManbuConfig.CurDevice)) {
					ToastUtil.show(context, R.string.tips_no_device);
				} else {
					babyPosition();
				}

				break;
			case R.id.imageButton_recored:
				record();
				break;
			// Menu buttons carry their drawable ids as view ids, as set by map_menu.init.
			case R.drawable.listen:
			case R.drawable.mum:
			case R.drawable.dad:
			case R.drawable.sos:
				setPhoneNO(v.getId());
				break;
			default:
				break;
			}
		}

	};
	private LinearLayout view_map;
	private FragmentManager manager;

	/**
	 * Opens one shared editing popup for the phone slot chosen by id. It returns early while the
	 * popup is already showing, so a second tap cannot change the slot being edited.
	 */
	private void setPhoneNO(final int id) {

		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				return;
			}
		}
		String title = null;
		int opt = 0;
		boolean hasDeviceConfig = false;
		SHX520Device_Config config = null;

		// With no detail loaded yet, a load is started and the field opens empty. loadDeviceDetail
		// fills the text in if the popup is still open when the detail arrives.
		if (device == null) {
			loadDeviceDetail();
		} else {
			config = device.getSHX520Device_Config();
			if (config != null) {
				hasDeviceConfig = true;
			} else {
				hasDeviceConfig = false;
			}
		}

		// Maps each menu button to the dialog title, its current number and its slot opt in phoneNumbers:
		// dad 0 (ButtonNo1), mum 1 (ButtonNo2), SOS 2 (SOSNo), listen 3 (ListenNo).
		// loadDeviceDetail and the save request below use the same slots.
		switch (id) {
		case R.drawable.mum:
			title = getResources().getString(R.string.mother);
			nameString = hasDeviceConfig ? config.getButtonNo2() : "";
			opt = 1;
			break;
		case R.drawable.dad:
			title = getResources().getString(R.string.father);
			nameString = hasDeviceConfig ? config.getButtonNo1() : "";
			opt = 0;
			break;
		case R.drawable.sos:
			title = getResources().getString(R.string.sos);
			nameString = hasDeviceConfig ? config.getSOSNo() : "";
			opt = 2;
			break;
		case R.drawable.listen:
			title = getResources().getString(R.string.listen);
			nameString = hasDeviceConfig ? config.getListenNo() : "";
			opt = 3;
			break;
		default:
			break;
		}

		// The popup and its button listeners are built once; later calls only change the title,
		// the tags and the text.
		if (popupWindow == null) {
			popView = layoutInflater.inflate(R.layout.popwindow_parent_phone,
					null);

			textView_phone = (TextView) popView.findViewById(R.id.textView_phone);
			editText = (EditText) popView.findViewById(R.id.editText_name);

			// Two thirds of the screen width and two fifths of its height, so on a 1080-pixel-wide
			// screen the popup is 720 pixels wide.
			popupWindow = new PopupWindow(popView,
					context.getScreenPxWidth() * 2 / 3,
					context.getScreenPxHeight() * 2 / 5);

			// 可获得焦点
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(false);

			button_cancel = (Button) popView.findViewById(R.id.button_cancel);
			button_sure = (Button) popView.findViewById(R.id.button_sure);
			button_sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nameString = editText.getText().toString();
					nameString = nameString == null ? "" : nameString;
					editText.setText("");
					// The listen number has its own call, which sends only ListenNo. Every other
					// slot sends all four numbers, so phoneNumbers must already hold the stored values;
					// any not yet loaded go out as empty strings.
					if ((Integer) button_sure.getTag() == 3) {
						mApiExcutor.excuteOnNewThread(Api.SHX520SetListenNo, new ApiAction<String>() {

							@Override
							public String request(int apiId) {
								Map<String, Object> map = new HashMap<String, Object>();

								// The slot is updated before sending so phoneNumbers matches the
								// request. On success, loadDeviceDetail overwrites it with the
								// values the server stored.
								phoneNumbers[3] = nameString;

								map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
								map.put("ListenNo", phoneNumbers[3]);

								return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
							}

							@Override
							public void response(ReturnValue returnValue) {
								if (returnValue.isSuccess) {
									ToastUtil.show(context, returnValue.result.toString());
									loadDeviceDetail();
								}else{
									ToastUtil.show(context, R.string.tips_data_operation_fail);
								}
								// The popup closes whether the save succeeded or failed; only the
								// toast differs.
								popupWindow.dismiss();
							}
						}, null);
					}  else {

						mApiExcutor.excuteOnNewThread(Api.SHX520SetManyPhoneConfig, new ApiAction<String>() {

							@Override
							public String request(int apiId) {
								Map<String, Object> map = new HashMap<String, Object>();

								// The slot number travels in button_sure's tag, set just before
								// the popup is shown.
								int opt = (Integer) button_sure.getTag();

								phoneNumbers[opt] = nameString;

								map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
								map.put("ButtonNo1", phoneNumbers[0]);
								map.put("ButtonNo2", phoneNumbers[1]);
								map.put("SOSNo", phoneNumbers[2]);
								map.put("ListenNo", phoneNumbers[3]);

								return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
							}

							@Override
							public void response(ReturnValue returnValue) {
								if (returnValue.isSuccess) {
									ToastUtil.show(context, returnValue.result.toString());
									loadDeviceDetail();
								}else{
									ToastUtil.show(context, R.string.tips_data_operation_fail);
								}
								popupWindow.dismiss();
							}
						}, null);

					}
				}
			});
			button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					editText.setText("");
					popupWindow.dismiss();
				}
			});
		}
		// Two tags carry the selection. editText holds the drawable id, which loadDeviceDetail
		// reads to pick the slot to refresh; button_sure holds the slot index, which the save
		// reads.
		textView_phone.setText(title);
		editText.setTag(id);
		button_sure.setTag(opt);
		editText.setText(nameString);
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	/**
	 * A new GeocodeSearch is made on every resume; a failure here is only logged.
	 */
	private void initAddressSearch() {
		try {
			geocodeSearch = new GeocodeSearch(context);
			geocodeSearch.setOnGeocodeSearchListener(GeocodeSearchListener);
		} catch (Exception e) {
			Log.e("initAddressSearch()", e);
		}
	}

	/**
	 * Runs on every resume. It hooks the map listeners and draws the device; the zoom buttons are
	 * turned off.
	 */
	private void initMapView() {

		aMap = mMapView.getMap();

		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setOnMarkerClickListener(this);

		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				// A tap on empty map closes the device marker's info window, if one is open.
				if (marker != null) {
					if (marker.isInfoWindowShown()) {
						marker.hideInfoWindow();
					}
				}
			}
		});

		// Both the ongoing and the finished camera callbacks store the zoom, so the next refresh
		// keeps whatever the user pinched to.
		AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChangeFinish(CameraPosition arg0) {
				zoom = arg0.zoom;
			}

			@Override
			public void onCameraChange(CameraPosition arg0) {
				zoom = arg0.zoom;
			}

		};

		aMap.setOnCameraChangeListener(cameraChangeListener);

		initDeviceInMap();

	}

	/**
	 * Adds a new device marker at the current device's offset coordinates. It is centred on the
	 * point and cycles through markerList at period 24, and the camera moves there. Setting the
	 * MapView tag to true stops the DEVICE_HAS_LOADED callback from drawing a second marker. With
	 * no current device nothing is drawn; on an exception the tag stays false.
	 */
	private void initDeviceInMap() {
		Log.i("initDeviceInMap()", "生成地图");

		if(null == ManbuConfig.CurDevice){
			return;
		}

		try {
			LatLng latLng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(),
					ManbuConfig.CurDevice.getOffsetLng());
			MarkerOptions mop = new MarkerOptions().position(latLng)
					.anchor(0.5F, 0.5F)

					.title(ManbuConfig.CurDevice.getDeviecName())
					.icons(markerList).draggable(true).period(24);

			marker = aMap.addMarker(mop);
			marker.setPosition(latLng);
			marker.setTitle(ManbuConfig.CurDevice.getDeviecName());
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					latLng, zoom));

			mMapView.setTag(R.id.layout_sliding_map, true);
		} catch (Exception e) {
			Log.e("initDeviceInMap()", e);
		}
	}

	/**
	 * Fetches the current device's Device record on a worker thread. The response draws the fence
	 * circle, applies the work mode, refreshes phoneNumbers and any open editor, and sets the
	 * Bluetooth button from the stored state.
	 */
	void loadDeviceDetail() {

		mApiExcutor.excuteOnNewThread(
				Api.GetDeviceDetial, new ApiAction<Device>() {

					@Override
					public Device request(int apiId) {
						Log.i("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
						Map<String, String> map = new HashMap<String, String>();
						// The user is restored from the activity's cache when the static field has
						// been cleared; without a user no request is made and the earlier device
						// value is returned.
						if (ManbuConfig.curUser == null) {
							ManbuConfig.curUser = (User) context.getFromChache("curUser");
						}
						if (ManbuConfig.curUser != null) {
							map.put("SerialNumber" , ManbuConfig.getCurDeviceSerialnumber());
							// The result is also kept in the field device, which setPhoneNO reads
							// later.
							device = NetHelper.getInstance().invoke(Api.getApi(apiId), map, Device.class, context);
						}
						return device;
					}

					@Override
					public void response(ReturnValue returnValue) {
						Device result = (Device) returnValue.result;

						Log.i("loadDeviceDetail()", "获取完毕！result: " + result);

						if (returnValue.isSuccess) {
							LatLng latLng = new LatLng(result.getGF_Offset_Lat(),
									result.getGF_Offset_Lng());
							// A fence is drawn only for a positive width, and the radius is the
							// width from the field device, so GF_Width 300 gives a circle of
							// radius 300 around the fence centre. 500 applies only when the field
							// is null.
							if(result.getGF_Width() > 0){
								int width = 500;
								if (device != null) {
									width = device.getGF_Width();
								}
								addCircle(latLng,width);
							}
							SHX520Device_Config config = device
									.getSHX520Device_Config();
							boolean hasDeviceConfig;
							if (config != null) {
								hasDeviceConfig = true;
							} else {
								hasDeviceConfig = false;
							}

							if (hasDeviceConfig) {
								ManbuConfig.switchWorkMode(context, config.getWorkMode());
							}

							// A null or absent value becomes "", because the save request sends
							// all four slots.
							phoneNumbers[0] = (hasDeviceConfig && config.getButtonNo1() != null) ? config
									.getButtonNo1() : "";
							phoneNumbers[1] = (hasDeviceConfig && config
									.getButtonNo2() != null) ? config.getButtonNo2()
									: "";
							phoneNumbers[2] = (hasDeviceConfig && config
									.getSOSNo() != null) ? config.getSOSNo()
									: "";
							phoneNumbers[3] = (hasDeviceConfig && config
									.getListenNo() != null) ? config
									.getListenNo() : "";

							// An editor that is still open is refreshed with the new value for the
							// slot whose drawable id is stored in editText's tag.
							if (popupWindow != null
									&& popupWindow.isShowing()) {
								int id = (Integer) editText.getTag();
								switch (id) {
								case R.drawable.mum:
									nameString = phoneNumbers[1];
									break;
								case R.drawable.dad:
									nameString = phoneNumbers[0];
									break;
								case R.drawable.sos:
									nameString = phoneNumbers[2];
									break;
								case R.drawable.listen:
									nameString = phoneNumbers[3];
									break;
								}
								editText.setText(nameString);
							}
							if (model == 1) {
								if (hasDeviceConfig) {
									// The stored state counts as on only for the exact string
									// "true". The button tag mirrors it, because
									// callSystemBluetooth sends the opposite of that tag.
									if ("true".equals(config.getBluetoothState())) {
										imageButton_bluetooth
												.setBackgroundResource(R.drawable.bluetee_btn_1);
										imageButton_bluetooth
												.setTag(R.id.imageButton_bluetooth, true);
									} else {
										imageButton_bluetooth
												.setBackgroundResource(R.drawable.bluetee_btn_0);
										imageButton_bluetooth
												.setTag(R.id.imageButton_bluetooth, false);
									}
								}
							}

						}
					}
				}, null);
	}

	/**
	 * Clears the map, which also stops the refresh timer. The time-range popup opens only when the
	 * host activity is the one in the foreground, 10 dp from the right and 60 dp below the tab
	 * bar's top; otherwise the call only logs.
	 */
	public void doPlayBack(View view) {
		if (ManbuConfig.CurDevice == null) {
			ToastUtil.show(context, R.string.tips_no_device);
			return;
		}
		ClearMap();
		if (context == RunningTaskUtil.getCurrentRunningActivity()) {
			window = makePopupWindow(context);
			window.showAtLocation(tab, Gravity.RIGHT | Gravity.TOP,
					ScreenUtils.dip2px(context, 10), ScreenUtils.dip2px(
							context, 60));
		} else {
			Log.w("doPlayBack()", "当前Activity不是宿主Activity!");
		}
	}


	private PopupWindow window;

	private EditText txt_start_time, txt_end_time;
	private Button btn_select_start_time,btn_select_end_time, btn_select_time_ok;
	/**
	 * 开始时间
	 */
	protected String startDateStr;
	/**
	 * 结束时间
	 */
	protected String endDateStr;
	private WheelMain wheelMain;
	/**
	 * Builds a new popup on every call. The time fields accept only clicks, because TYPE_NULL
	 * keeps the soft keyboard away, and the OK button starts playback. initDefaultDate needs the
	 * fields assigned first, and the dismiss listener restores the nav-bar icon and flag.
	 */
	public PopupWindow makePopupWindow(Context context) {
		PopupWindow window = new PopupWindow(rootView);
		final View contentView = layoutInflater.inflate(
				R.layout.pop_view, null);
		window.setContentView(contentView);
		window.setAnimationStyle(R.style.popwin_anim_style);
		TextView txt_dev_name = (TextView) contentView
				.findViewById(R.id.txt_dev_name);
		if (ManbuConfig.CurDevice != null) {
			txt_dev_name.setText(ManbuConfig.CurDevice.getDeviecName());
		} else {
			String msg = getResources().getString(
					R.string.please_select_device);
			txt_dev_name.setText(msg);
		}

		txt_start_time = (EditText) contentView
				.findViewById(R.id.txt_start_time);
		txt_end_time = (EditText) contentView
				.findViewById(R.id.txt_end_time);
		TimeSelectListener timeSelectListener = new TimeSelectListener();
		txt_start_time.setOnClickListener(timeSelectListener);
		txt_end_time.setOnClickListener(timeSelectListener);
		txt_start_time.setInputType(InputType.TYPE_NULL);
		txt_end_time.setInputType(InputType.TYPE_NULL);
		btn_select_start_time = (Button) contentView
				.findViewById(R.id.btn_select_start_time);
		btn_select_start_time.setOnClickListener(timeSelectListener);
		btn_select_end_time = (Button) contentView
				.findViewById(R.id.btn_select_end_time);
		btn_select_end_time.setOnClickListener(timeSelectListener);
		btn_select_time_ok = (Button) contentView
				.findViewById(R.id.btn_select_time_ok);
		btn_select_time_ok.setOnClickListener(pop_view_btn_listener);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		initDefaultDate();

		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);

		// 必须要有设置背景，否则无法点击外围PopupWindow消失
		window.setBackgroundDrawable(new BitmapDrawable());

		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isTimePopupOpen = false;
				btn_more.setImageResource(R.drawable.gj_open);
			}
		});

		return window;

	}

	/**
	 * The end time is the device's last GPS time and the start is 5 hours (18,000,000 ms) earlier,
	 * so an end clock of 18:30:00 gives a start of 13:30:00. A missing or unparsable time is
	 * logged and leaves both fields empty.
	 */
	private void initDefaultDate() {
		try {
			String lastActivityTime = ManbuConfig.CurDevice.getGpsTime();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINA);
			Date endDate = df.parse(lastActivityTime);
			Date startDate = new Date(endDate.getTime() - 5 * 3600 * 1000);
			endDateStr = lastActivityTime;
			startDateStr = df.format(startDate);
			txt_end_time.setText(endDateStr);
			txt_start_time.setText(startDateStr);
		} catch (Exception e) {
			Log.e("initDefaultDate()", e);
		}
	}

	/**
	 * The wheel starts at the field's time when the text parses as yyyy-MM-dd HH:mm, and otherwise
	 * at the current time.
	 */
	private void popTimePicker(EditText v) {
		final EditText txttime = v;
		View timepickerview = layoutInflater.inflate(
				R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(context);
		final WheelMain wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		String time = txttime.getText().toString();
		Calendar calendar = Calendar.getInstance();
		if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm")) {
			try {
				calendar.setTime(dateFormat.parse(time));
			} catch (ParseException e) {
				Log.e("TimeSelectListener onClick()", e);
			}
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);

		wheelMain.initDateTimePicker(year, month, day, h, m);
		new AlertDialog.Builder(context)
				.setTitle(R.string.time_prompt)
				.setView(timepickerview)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Rebuilds the wheel's "date time" text with two-digit fields:
								// parts 3, 7, 9 and 5 for month, day, hour and minute come out as
								// 03, 07, 09 and 05. The trailing "-" and ":" left by the loops
								// are cut off.
								String dt[] = wheelMain.getTime()
										.split(" ");
								String ds[] = dt[0].split("-");
								String ts[] = dt[1].split(":");

								String str = "";
								int t;
								for (int i = 0; i < ds.length; i++) {
									t = Integer.valueOf(ds[i]);
									ds[i] = (((t >= 0) && (t <= 9)) ? ("0" + t)
											: String.valueOf(t));
									str += ds[i] + "-";
								}
								str = str.substring(0, str.length() - 1)
										+ " ";
								for (int i = 0; i < ts.length; i++) {
									t = Integer.valueOf(ts[i]);
									ts[i] = (((t >= 0) && (t <= 9)) ? ("0" + t)
											: String.valueOf(t));
									str += ts[i] + ":";
								}
								str = str.substring(0, str.length() - 1);
								txttime.setText(str);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Handles the popup's OK button. The other branch, for the select buttons, opens a plain wheel
	 * dialog; the popup itself gives those buttons TimeSelectListener.
	 */
	private View.OnClickListener pop_view_btn_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			if (v.getId() == R.id.btn_select_start_time
					|| v.getId() == R.id.btn_select_end_time) {
				wheelMain = new WheelMain(v);
				new AlertDialog.Builder(context)
						.setTitle(R.string.time_prompt)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (v.getId() == R.id.btn_select_start_time) {
											txt_start_time.setText(wheelMain.getTime());
										} else if (v.getId() == R.id.btn_select_end_time) {
											txt_end_time.setText(wheelMain
													.getTime());
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();

			} else {
				// 回放按钮
				startDateStr = txt_start_time.getText().toString();
				endDateStr = txt_end_time.getText().toString();
				// Dismissing first resets the nav-bar icon via the dismiss listener. StartTrace
				// then shows its own progress dialog.
				window.dismiss();
				StartTrace(startDateStr, endDateStr);
			}

		}
	};

	private Marker Startmarker = null;
	private Marker marker;

	/**
	 * Adds a start-point style marker at latLng, decoding the bitmap on each call. It returns null
	 * when the map has not been set up yet.
	 */
	private Marker addMarker(LatLng latLng) {
		Marker marker = null;
		if (aMap != null) {

			String start_point = getResources().getString(R.string.start_point);

			marker = aMap.addMarker(new MarkerOptions()
					.position(latLng).title(start_point)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory
							.fromBitmap(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.nav_route_result_start_point))));
		}
		return marker;
	}

	/**
	 * Removes every overlay and drops the references to the removed marker and line, so the next
	 * draw creates fresh ones. It also stops whichever timer is running. aMap must exist, which
	 * initMapView ensures from onResume on.
	 */
	void ClearMap() {
		aMap.clear();
		marker =null;
		Startmarker = null;
		lineCs = null;
		latlngList.clear();
		stopTimer();
	}

	/**
	 * Cancels and purges the timer and its task and sets both to null, so StartTime or StartTrace
	 * can install new ones. Exceptions are only logged.
	 */
	private void stopTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			Log.w("stopTimer()", "*******************stopTimer*********************");
		} catch (Exception e) {
			Log.e("ClearMap()", e);
		}
	}

	public Timer timer;
	private TimerTask timerTask;
	/**
	 * FIFO of playback points waiting to be drawn; each playback tick polls one.
	 */
	protected Queue<LatLng> totalLatlngList;
	private ProgressDialog pd;


	/**
	 * Live refresh, skipped in playback mode. The daemon timer runs the task at once and then
	 * every 15 seconds. Each run calls the server on the timer thread and replaces the global
	 * current device; a null reply draws nothing.
	 */
	void StartTime() {

		Log.i("StartTime()", "定时任务开始");
		if (model != 3) {

			timer = new Timer(true);
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// 再次访问网络,读取最新数据
					mTimerThread = Thread.currentThread();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
					MobileDevicAndLocation dev = mNetHelper.invoke(Api.getApi(Api.GetMobileDevicAndLocation),
							map, MobileDevicAndLocation.class, context);
					if (dev != null) {
						ManbuConfig.CurDevice = dev;

						context.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (ManbuConfig.CurDevice != null) {
										Log.i("画", "绘制界面:" + model);
										// In modes 1 and 2 the position always follows the server.
										// In other modes it is taken only when none has been drawn
										// yet.
										if (model == 1
												|| model == 2
												|| lastLatLng == null) {
											count++;
											if (count > 5) {
												count = 0;
												ToastUtil.show(context, getResources().getString(R.string.data_has_update));
											}
											if (ManbuConfig.CurDevice == null) {
												return;
											}
											lastLatLng = new LatLng(
													ManbuConfig.CurDevice.getOffsetLat(),
													ManbuConfig.CurDevice
															.getOffsetLng());
										}
										// The marker is created lazily, because ClearMap and
										// clearCircle can remove it. Once it exists it is only
										// moved and renamed.
										if (marker == null) {
											MarkerOptions mop = new MarkerOptions()
													.position(lastLatLng)
													.anchor(0.5F, 0.5F)
													.title(ManbuConfig.CurDevice.getDeviecName())
													.icons(markerList)
													.draggable(true)
													.period(24);

											marker = aMap.addMarker(mop);
											mMapView.setTag(R.id.layout_sliding_map, true);
										} else {
											marker.setPosition(lastLatLng);
											marker.setTitle(ManbuConfig.CurDevice.getDeviecName());
										}

										if (isFirstSetting) {
											zoom = 16;
											isFirstSetting = false;
										}

										aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoom));

										// A GONE locator icon means a locate animation is running,
										// and any refresh ends it. The im_radar_dian tag is set by
										// a successful locate reply; when true it shows the
										// success text and reopens the info window so it shows the
										// new data.
										if (im_radar_loc.getVisibility() == View.GONE) {
											mLocationAnimation.cancel();
											mHandler.removeCallbacksAndMessages(im_radar_loc);

											if ((Boolean) im_radar_scan.getTag(R.id.im_radar_dian)) {
												im_radar_scan.setTag(R.id.im_radar_dian, false);
												mProgressTextView.stopWordAnimation(R.string.tips_transmission_completed, 0, null,false);
												mProgressTextView.stopWordAnimation(R.string.tips_position_success, 1000, null,true);
												if (marker.isInfoWindowShown()) {
													marker.hideInfoWindow();
												}
												marker.showInfoWindow();
											}
										}

										// Mode 2 extends the blue path by the new point unless it
										// repeats the last one.
										if (model == 2) {
											if (latlngList.size() > 1) {
												// 判断重复位置
												LatLng previousLatLng = latlngList
														.get(latlngList
																.size() - 1);
												if (!lastLatLng
														.equals(previousLatLng)) {
													latlngList
															.add(lastLatLng);
												}
											} else {
												latlngList
														.add(lastLatLng);
											}
											if (lineCs == null
													&& latlngList
															.size() > 1) {
												PolylineOptions polylineOption = new PolylineOptions();
												polylineOption
														.color(Color.BLUE)
														.width(6)
														.addAll(latlngList);
												lineCs = aMap
														.addPolyline(polylineOption);
											}
											// With exactly two points the polyline was just built
											// from them; from three on, the existing line takes
											// the whole list.
											if (latlngList.size() > 2) {
												lineCs.setPoints(latlngList);
											}
										}

									}else{
										aMap.animateCamera(CameraUpdateFactory
												.newLatLngZoom(new LatLng(22.5423073294293,
																114.08391416072845),
														zoom));
									}
								} catch (Exception e) {
									Log.e("StartTime()", e.getMessage());
									// The timer is stopped when the activity is gone or another
									// fragment has become current, so it does not keep drawing
									// into this one.
									if (context == null
											|| MapFragment.this != context
													.getmFragment()) {
										stopTimer();
									}
								}
							}
						});
					}
				}
			};
			timer.schedule(timerTask, 0, 15000);
		}
	}

	/**
	 * Loads a trace for the given range on a worker thread behind a cancelable progress dialog,
	 * then replaces any running timer with a 200 ms playback timer. Each ";" record is split on
	 * ",", with latitude in field 2 and longitude in field 3: "a,b,30.1,120.2" queues LatLng(30.1,
	 * 120.2).
	 */
	void StartTrace(final String startDateStr, final String endDateStr) {

		String title = getResources().getString(R.string.load_trace_data);
		String msg = getResources().getString(R.string.load_trace_data_wait);
		pd = ProgressDialog.show(context, title, msg, true);
		pd.setCancelable(true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					NetHelper netHelper = NetHelper.getInstance();
					String deviceSerialNumber = ManbuConfig
							.getCurDeviceSerialnumber();
					// With no current serial number the thread only shows a toast and returns; the
					// finally block still closes the dialog.
					if ((deviceSerialNumber == null)
							|| ("".equals(deviceSerialNumber))) {
						context.runOnUiThread(new Runnable() {
							public void run() {
								String msg = getResources().getString(
										R.string.tips_no_device);
								ToastUtil.show(context, msg);
							}
						});
						return;
					} else {
						if (totalLatlngList == null) {
							totalLatlngList = new LinkedList<LatLng>();
						}
						// A new trace drops the points an earlier playback left unplayed.
						totalLatlngList.clear();
						String traceDataStr = netHelper.GetDeviceTraceDataStr(
								 deviceSerialNumber, startDateStr,
								endDateStr, context);

						// An empty reply means there are no points in the range; the queue stays
						// empty and no playback timer is started.
						if ((traceDataStr == null)
								|| (traceDataStr.equals(""))) {
							context.runOnUiThread(new Runnable() {
								public void run() {
									String msg = getResources()
											.getString(
													R.string.no_data_current_time);
									ToastUtil.show(context, msg);
								}
							});
							return;
						}

						String[] locations = traceDataStr.split(";");

						for (int i = 0; i < locations.length; i++) {
							String[] loc_data = locations[i].split(",");
							// A record with fewer than four fields, or with a non-numeric
							// coordinate, throws. The catch below logs it and nothing is played,
							// even for points already queued.
							double lat = Double.parseDouble(loc_data[2]);
							double lng = Double.parseDouble(loc_data[3]);
							LatLng latLng = new LatLng(lat, lng);
							totalLatlngList.offer(latLng);
						}
						// The live refresh is stopped first so it cannot move the same marker
						// during playback.
						stopTimer();
						timer = new Timer(true);
						timerTask = new TimerTask() {
							@Override
							public void run() {
								// The drawing is posted to the UI thread, like the live refresh timer's.
								context.runOnUiThread(new Runnable() {
									public void run() {
										// Each tick draws one point; 50 points take about 10
										// seconds. An empty queue cancels the timer.
										if (totalLatlngList.size() != 0) {
											if (tracePointCount == 0) {
												tracePointCount = totalLatlngList
														.size();
											}
											lastLatLng = totalLatlngList.poll();
											// The first tick finds latlngList empty, so the start
											// marker is placed on the second tick at the first
											// recorded point.
											if (Startmarker == null
													&& latlngList != null
													&& latlngList.size() > 0) {
												LatLng latLng = latlngList.get(0);
												Startmarker = addMarker(latLng);
											}
											if (marker == null) {
												MarkerOptions mop = new MarkerOptions()
														.position(lastLatLng)
														.anchor(0.5F, 0.5F)
														.title(ManbuConfig.CurDevice.getDeviecName())
														.icons(markerList)
														.draggable(true)
														.period(24);

												marker = aMap.addMarker(mop);
											} else {
												marker.setPosition(lastLatLng);
											}

											if (latlngList.size() > 1) {
												// 判断重复位置
												LatLng previousLatLng = latlngList
														.get(latlngList.size() - 1);
												// A repeated point does not extend the line; a
												// start-point style marker is dropped there instead.
												if (lastLatLng.equals(previousLatLng)) {
													addMarker(previousLatLng);
												} else {
													latlngList.add(lastLatLng);
												}
											} else {
												latlngList.add(lastLatLng);
											}
											if (lineCs == null
													&& latlngList.size() > 1) {
												PolylineOptions polylineOption = new PolylineOptions();
												polylineOption.color(Color.RED)
														.width(6)
														.addAll(latlngList);
												lineCs = aMap
														.addPolyline(polylineOption);
											}

											if (latlngList.size() > 2) {

												lineCs.setPoints(latlngList);
											}
											aMap.animateCamera(CameraUpdateFactory
													.newLatLngZoom(lastLatLng, zoom));
										} else {
											try {
												timer.cancel();
											} catch (Exception e) {
												Log.e("StartTrace()", e);
											}
										}
									}
								});
							}
						};
						timer.schedule(timerTask, 0, 200);
					}

				} catch (Exception e) {
					Log.e("StartTrace()", e);
					return;
				} finally {
					// Runs on every exit path, including the early returns and failures, so the
					// dialog always closes.
					context.runOnUiThread(new Runnable() {

						public void run() {
							if (pd != null) {
								pd.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fence circle with a red 3-pixel outline and a half-transparent fill (alpha 127 of 255).
	 * Nothing is drawn before the map exists.
	 */
	private void addCircle(LatLng center,double radius) {
		if (aMap != null) {
			CircleOptions options = new CircleOptions();
			options.center(center);
			options.radius(radius);
			options.strokeColor(Color.RED);
			options.fillColor(Color.argb(127,255,204,153));
			options.strokeWidth(3);
			aMap.addCircle(options);
		}
	}

	/**
	 * 清楚电子围栏
	 */
	public void clearCircle() {
		// Clears every overlay and redraws the device marker, which removes the fence. A new
		// circle appears only when loadDeviceDetail finds a fence width above zero.
		if (aMap != null) {
			aMap.clear();
			initDeviceInMap();
		}
	}

	/**
	 * 激活定位
	 */
	public void enableMyLocation() {
		try {
			if (mAMapLocManager != null) {
				// Network-based updates of the phone's own position, at most every 5000 ms or
				// every 10 metres; onLocationChanged stores them in Constants.
				mAMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 5000, 10, this);
			}
		} catch (Exception e) {
			Log.e("enableMyLocation()", e);
		}

	}

	/**
	 * Same as stopTimer without purge, used when leaving playback through Back.
	 */
	private void stopTrace() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		} catch (Exception e) {
			Log.e("stopTrace()", e);
		}
	}

	/**
	 * 停止定位
	 */
	public void disableMyLocation() {
		try {
			if (mAMapLocManager != null) {
				mAMapLocManager.removeUpdates(this);
			}
		} catch (Exception e) {
			Log.e("disableMyLocation()", e);
		}

	}

	/**
	 * Reverses onResume: the wake lock is released (onResume must have acquired it), the overlays
	 * and timer are cleared, location updates stop and the MapView is paused.
	 */
	@Override
	public void onPause() {
		mWakeLock.release();
		ClearMap();
		disableMyLocation();
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onStop() {
		// Drops every pending handler job: the locate and record timeouts and the first-login
		// retries.
		stopTimer();
		mHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	/**
	 * Created on each onResume on the main looper, with what 1 messages going to updateUI.
	 * Timeouts are posted as Runnable messages whose obj is a view, so
	 * removeCallbacksAndMessages(view) cancels just that timeout.
	 */
	private Handler mHandler;

	private int testCount = 0;
	@Override
	public void onResume() {

		// The handler must exist before StartTime and before onPreDraw's initProgressTextView use
		// it. StartTime runs before initMapView, which is safe because the timer's drawing is
		// posted to the UI thread and cannot run until onResume returns and aMap is set.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				updateUI(msg);
			}
		};

		initAddressSearch();
		mWakeLock.acquire();
		StartTime();
		super.onResume();
		mMapView.onResume();
		initMapView();
		enableMyLocation();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Detaches the kept rootView from its container so the next onCreateView can return the
		// same view.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		parent.removeView(rootView);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The mode is saved for onCreateView's restore, and the map's own state goes into the same
		// bundle.
		outState.putInt("model", model);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}

	}

	@Override
	public void onDestroy() {

		Log.i("onDestroy()", "GaodeMapActivity has been destoryed");
		mTimerThread = null;
		try {
			// The location proxy is unregistered and destroyed, and the field set to null so no
			// later call reaches it.
			if (mAMapLocManager != null) {
				mAMapLocManager.removeUpdates(this);
				mAMapLocManager.destory();
			}
			mAMapLocManager = null;
		} catch (Exception e) {
			Log.e("onDestroy()", e);
		}
		super.onDestroy();
		mMapView.onDestroy();
		// A player still open from a recording is released here.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// The marker frames are kept with the MapView across view re-creations and freed here.
		for (int i = 0; i < markerList.size(); i++) {
			BitmapDescriptor bitmapDescriptor = markerList.get(i);
			bitmapDescriptor.recycle();
		}

	}

	@Override
	public void onLocationChanged(Location location) {

		// Stores the phone's own position and city code in Constants for use elsewhere; failures
		// are only logged.
		if (location != null) {
			try {
				Double geoLat = location.getLatitude();
				Double geoLng = location.getLongitude();
				Constants.CurrentLatLng = new LatLng(geoLat.doubleValue(),geoLng.doubleValue());
				Bundle locBundle = location.getExtras();
				if (locBundle != null) {
					Constants.CurrentCityCode = locBundle.getString("citycode");
				}
				if (IsNavgationDevice) {
					IsNavgationDevice = !IsNavgationDevice;
				}
			} catch (Exception e) {
				Log.e("onLocationChanged()", e);
			}

		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {

	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {

	}

	@Override
	public void onLocationChanged(AMapLocation arg0) {

	}

	@Override
	public View getInfoContents(com.amap.api.maps.model.Marker arg0) {
		// Returning null here is fine because getInfoWindow supplies the whole window.
		return null;
	}

	private GeocodeSearch.OnGeocodeSearchListener GeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			try {
				String addressName;
				addressName = getString(R.string.tips_no_data);
				// The no-data text is replaced only when rCode is 0 and the result carries a
				// formatted address.
				if (rCode == 0) {
					if (result != null
							&& result.getRegeocodeAddress() != null
							&& result.getRegeocodeAddress()
									.getFormatAddress() != null) {
						addressName = result.getRegeocodeAddress()
								.getFormatAddress() + getString(R.string.nearby);
					}
				}
				tv_curent_address.setText(new StringBuilder(
						getString(R.string.current_location)).append(addressName)
						.toString());
				tv_curent_address.setWidth(200);
			} catch (Exception e) {
				Log.e("onRegeocodeSearched()", e);
			}
		}

		@Override
		public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

		}
	};

	/**
	 * The info window is built from the global current device, not from the marker passed in. The
	 * battery icon follows these ranges: 0 shows power_dw, 1–10 power_0, 11–20 power_1, 21–40
	 * power_2, 41–60 power_3, 61–80 power_4 and 81–100 power_5; values outside 0–100 keep the
	 * layout's default. Lty 1 shows the GPS icon and anything else the other location icon.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = layoutInflater.inflate(R.layout.popupwindow_deviceinfo, null);

		TextView pop_device_address = (TextView) infoWindow.findViewById(R.id.pop_device_address);
		TextView pop_device_power = (TextView) infoWindow.findViewById(R.id.pop_device_power);
		TextView pop_device_loc_time = (TextView) infoWindow.findViewById(R.id.pop_device_loc_time);
		ImageView pop_device_power_state = (ImageView) infoWindow
				.findViewById(R.id.pop_device_power_state);
		ImageView pop_device_loc_type = (ImageView) infoWindow
				.findViewById(R.id.pop_device_loc_type);

		if (null != ManbuConfig.CurDevice) {
			pop_device_address.setText(ManbuConfig.CurDevice.getAddress());
			if (ManbuConfig.CurDevice.getLty() == 1) {
				pop_device_loc_type.setImageResource(R.drawable.gps_dw);
			} else {
				pop_device_loc_type.setImageResource(R.drawable.jz_dw);
			}
			pop_device_loc_time.setText(ManbuConfig.CurDevice.getGpsTime());
			short electricity = ManbuConfig.CurDevice.getElectricity();
			pop_device_power.setText(new StringBuilder(String
					.valueOf(electricity)).append("%").toString());

			if (electricity == 0) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_dw);
			} else if (electricity > 0 && electricity <= 10) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_0);
			} else if (10 < electricity && electricity <= 20) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_1);
			} else if (20 < electricity && electricity <= 40) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_2);
			} else if (40 < electricity && electricity <= 60) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_3);
			} else if (60 < electricity && electricity <= 80) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_4);
			} else if (80 < electricity && electricity <= 100) {
				pop_device_power_state.setBackgroundResource(R.drawable.power_5);
			}
		}

		return infoWindow;
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false lets AMap apply its default handling of the click.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes popups or stops playback, then still reaches the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onScrollToMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the status text once, 80% of the screen width and 80% of the Bluetooth button's
	 * height, so it must run after layout. The left margin is half of (button x − width): an
	 * 864-pixel-wide view and a button at x 900 give 18. On the first login it then clears the
	 * preference, stops the refresh and queues message 1 for updateUI.
	 */
	private void initProgressTextView() {
		if (mProgressTextView == null) {
			mProgressTextView = new ProgressTextView(context);
			int width = (int) (context.getScreenPxWidth()*0.8);
			int height = (int) (imageButton_bluetooth.getHeight()*0.8);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

			int[] location = new int[2];
			imageButton_bluetooth.getLocationOnScreen(location);
			int bluetooth_x = location[0];
			lp.leftMargin = (bluetooth_x - width)/2;
			lp.topMargin = ScreenUtils.dip2px(context, 10);
			mProgressTextView.setTextColor(Color.WHITE);
			((FrameLayout) rootView).addView(mProgressTextView, lp);
		}
		if (model == 3) {
			return;
		}
		if (!isFirstLogin) {
			boolean temp = (Boolean) context.getFromSharedPreferences("systemSet", "isFirstLogin");
			isFirstLogin = temp;
			if (isFirstLogin) {
				context.putInSharedPreferences("systemSet", "isFirstLogin", false);
				stopTimer();
				mHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}

	/**
	 * Shows "searching" and sends the find request for the current device. The result is toasted
	 * on success, and the text is ended no sooner than 3 seconds after the tap.
	 */
	private void searchDevice() {
		mProgressTextView.setText(R.string.device_on_search);
		mProgressTextView.startWordAnimation(true);
		final long startTime = System.currentTimeMillis();
		mApiExcutor.excuteOnNewThread(
				Api.SHX520FindDevice, new ApiAction<String>() {

					@Override
					public String request(int apiId) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig.CurDevice
								.getSerialnumber());
						return mNetHelper.invoke(Api.getApi(apiId), map,
								String.class, context);
					}

					@Override
					public void response(ReturnValue returnValue) {
						if (returnValue.isSuccess) {
							ToastUtil.show(context, returnValue.result.toString());
						}

						postDelayed(startTime, 3000, new Runnable() {

							@Override
							public void run() {
								imageButton_search
										.setBackgroundResource(R.drawable.find_btn_0);
								mProgressTextView
										.stopWordAnimation(
												getResources()
														.getString(
																R.string.device_close_search),
												0, null, true);
							}
						});

					}
				}, null);

	}

	/**
	 * 从startTime起至少经过delay毫秒后执行action
	 */
	private void postDelayed(long startTime, long delay, Runnable action) {
		// An example: with a 3000 ms delay and a response after 1200 ms, the action is posted for
		// the remaining 1800 ms; after 4000 ms it runs at once.
		long curTime = System.currentTimeMillis();
		long d = curTime - startTime;
		if (d < delay) {
			mHandler.postDelayed(action, delay - d);
		} else {
			action.run();
		}
	}

	/**
	 * Toggles the locate request. While an animation runs, a tap cancels the request, the
	 * animation and its timeout and restarts the refresh timer. Otherwise it shows the radar,
	 * records the start time, posts a two-minute timeout and sends the request.
	 */
	private void babyPosition() {
		boolean isAnimationRunning = (Boolean) im_radar_scan
				.getTag(R.id.im_radar_scan);
		if (isAnimationRunning) {

			// 结束动画时的提示信息
			mProgressTextView.stopWordAnimation(
					R.string.tips_transmission_interrupted, 0, null,
					true);

			mApiExcutor.stopThread(Api.SHX520SigleAddressQuery);

			stopTimer();
			StartTime();

			mLocationAnimation.cancel();
			mHandler.removeCallbacksAndMessages(im_radar_loc);
		} else {
			im_radar_bg.setVisibility(View.VISIBLE);
			im_radar_scan.setVisibility(View.VISIBLE);
			im_radar_dian.setVisibility(View.VISIBLE);
			im_radar_loc.setVisibility(View.GONE);
			im_radar_scan.startAnimation(mLocationAnimation);
			im_radar_scan.setTag(R.id.im_radar_scan, true);
			// The "accepted" flag starts false and is set only by a successful reply; the refresh
			// timer reads it to show success.
			im_radar_scan.setTag(R.id.im_radar_dian, false);

			im_radar_scan.setTag(R.id.imageButton_location, System
					.currentTimeMillis());

			Message msg = Message.obtain(mHandler, new Runnable() {

				@Override
				public void run() {
					long endTime = System.currentTimeMillis();
					long startTime = (Long) im_radar_scan
							.getTag(R.id.imageButton_location);
					// The timeout checks elapsed time from the stored start, so it acts only after
					// 120000 ms (two minutes) have really passed.
					if (endTime - startTime >= 120000) {

						im_radar_scan.setTag(R.id.im_radar_dian, false);

						mProgressTextView
								.stopWordAnimation(
										R.string.tips_transmission_interrupted,
										100, null, false);

						mApiExcutor.stopThread(Api.SHX520SigleAddressQuery);

						stopTimer();
						StartTime();

						mProgressTextView.stopWordAnimation(
								R.string.tips_position_fail, 0, null, true);
						mLocationAnimation.cancel();
					}
				}
			});
			// The view token lets cancel paths remove just this timeout with
			// removeCallbacksAndMessages(im_radar_loc).
			msg.obj = im_radar_loc;
			mHandler.sendMessageDelayed(msg, 1000 * 60 * 2);
			mApiExcutor.excuteOnNewThread(
					Api.SHX520SigleAddressQuery,
					new ApiAction<String>() {

						@Override
						public String request(int apiId) {

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("Serialnumber", ManbuConfig
									.getCurDeviceSerialnumber());

							return mNetHelper.invoke(Api.getApi(apiId), map,
									String.class, context);
						}

						@Override
						public boolean isSuccessed(String result) {
							// The server must answer "0" on top of the base check for the request
							// to count as accepted.
							return super.isSuccessed(result)
									&& "0".equals(result);
						}

						@Override
						public void response(ReturnValue returnValue) {
							String result = (String) returnValue.result;

							if (returnValue.isSuccess) {
								// On success the animation keeps running; the next refresh tick
								// ends it and shows success. The first-login path also restarts
								// the refresh that initProgressTextView stopped.
								if (isFirstLogin) {
									isFirstLogin = false;
									im_radar_scan.setTag(
											R.id.im_radar_dian, true);
									StartTime();
								} else {
									im_radar_scan.setTag(
											R.id.im_radar_dian, true);
								}
							} else {

								// On failure the first-login refresh is restarted and the
								// animation and timeout are cancelled. A null result shows the
								// offline text and "1" the operation-failed text, both followed by
								// the position-failed text; any other value shows no text.
								if (isFirstLogin) {
									isFirstLogin = false;
									StartTime();
								}
								mLocationAnimation.cancel();
								mHandler.removeCallbacksAndMessages(im_radar_loc);

								im_radar_scan.setTag(R.id.im_radar_dian,
										false);

								if (returnValue.result == null) {
									mProgressTextView.stopWordAnimation(
											R.string.tips_device_no_online, 0, null, false);
									mProgressTextView.stopWordAnimation(
											R.string.tips_position_fail,
											1000, null, true);
								} else if ("1".equals(result)) {
									mProgressTextView
											.stopWordAnimation(
													R.string.tips_data_operation_fail, 0, null, false);
									mProgressTextView.stopWordAnimation(
											R.string.tips_position_fail, 1000, null, true);
								}
							}

						}
					}, null);
		}
	}

	private MediaPlayer mPlayer;

	private AnimationDrawable mAnimationDrawable;

	private BluetoothEventManager mBluetoothEventManager;

	/**
	 * Toggles a remote recording with a five-minute timeout; the start time is stored under the
	 * R.string.tips_recored_prepare tag key. The recording itself arrives later as a voice
	 * message, handled in the RECEIVE_NEW_POPMESSAGE callback.
	 */
	private void record() {

		boolean isRecording = (Boolean) imageButton_recored.getTag(R.id.imageButton_recored);

		if (isRecording) {
			// 结束动画时的提示信息
			mProgressTextView.stopWordAnimation(
					R.string.tips_transmission_interrupted, 0, null, true);

			mApiExcutor.stopThread(Api.SHX520StartRecord);
			mAnimationDrawable.stop();
			mAnimationDrawable.selectDrawable(0);

			imageButton_recored.setTag(R.id.imageButton_recored, false);
			mHandler.removeCallbacksAndMessages(imageButton_recored);
		} else {
			mAnimationDrawable.start();
			imageButton_recored.setTag(R.id.imageButton_recored, true);
			mProgressTextView.setText(R.string.tips_recored_prepare);
			mProgressTextView.startWordAnimation(true);
			imageButton_recored.setTag(R.string.tips_recored_prepare, System
					.currentTimeMillis());

			Message msg = Message.obtain(mHandler, new Runnable() {

				@Override
				public void run() {
					long startTime = (Long) imageButton_recored
							.getTag(R.string.tips_recored_prepare);

					// 300000 ms is the same five minutes as the delay below, checked against the
					// stored start time.
					if (System.currentTimeMillis() - startTime >= 300000) {

						imageButton_recored.setTag(
								R.id.imageButton_recored, false);

						mProgressTextView.stopWordAnimation(
								R.string.tips_transmission_interrupted, 0,
								null, true);

						mApiExcutor.stopThread(Api.SHX520StartRecord);

						mAnimationDrawable.stop();
						mAnimationDrawable.selectDrawable(0);
					}
				}
			});
			// The view token lets the stop, failure and download paths remove just this timeout.
			msg.obj = imageButton_recored;
			mHandler.sendMessageDelayed(msg, 1000 * 60 * 5);
			mApiExcutor.excuteOnNewThread(
					Api.SHX520StartRecord,
					new ApiAction<String>() {

						@Override
						public String request(int apiId) {

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("Serialnumber", ManbuConfig
									.getCurDeviceSerialnumber());

							return mNetHelper.invoke(Api.getApi(apiId), map,
									String.class, context);
						}

						@Override
						public boolean isSuccessed(String result) {
							return super.isSuccessed(result)
									&& "0".equals(result);
						}

						@Override
						public void response(ReturnValue returnValue) {
							if (returnValue.isSuccess) {
								imageButton_recored.setTag(
										R.id.imageButton_recored, true);
								mProgressTextView.setText(
										R.string.tips_recoreding);
								mProgressTextView.startWordAnimation(true);

							} else {

								mHandler.removeCallbacksAndMessages(imageButton_recored);

								imageButton_recored.setTag(
										R.id.imageButton_recored, false);

								mAnimationDrawable.stop();
								mAnimationDrawable.selectDrawable(0);

								// "1" shows the offline text; any other failure shows the
								// operation-failed text, and both are followed by the
								// record-failed text.
								if ("1".equals(returnValue.result)) {
									mProgressTextView
											.stopWordAnimation(
													R.string.tips_device_no_online, 0, null, false);
									mProgressTextView.stopWordAnimation(
											R.string.tips_recored_fail,
											1000, null, true);
								} else {
									mProgressTextView
											.stopWordAnimation(
													R.string.tips_data_operation_fail, 0, null, false);
									mProgressTextView.stopWordAnimation(
											R.string.tips_recored_fail,
											1000, null, true);

								}

							}

						}
					}, null);
		}

	}

	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mProgressTextView.setText(R.string.tips_play_tape);
			mProgressTextView.startWordAnimation(true);
		}

	};

	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mProgressTextView.stopWordAnimation(
					R.string.tips_play_tape_completed, 0, null, true);
		}

	};

	private String time;

	private String voiceUrl;

	private HttpUtils httpUtils;

	private void startPlaying(String filePath) {

		// canPlay is consumed here, so each downloaded file plays at most once. On any error the
		// player is released and the file deleted.
		if (canPlay) {
			canPlay = false;
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(mOnPreparedListener);
			mPlayer.setOnCompletionListener(mOnCompletionListener);
			try {
				mPlayer.setDataSource(filePath);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				mProgressTextView.stopWordAnimation(
						R.string.tips_can_not_play_tape, 0, null, true);
				Log.e("startPlaying()", e.getMessage());
				mPlayer.release();
				mPlayer = null;
				File f = new File(filePath);
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

	public void stopPlaying() {
		setUserVisibleHint(true);

		// Setting canPlay here is what lets the startPlaying call that follows in onSuccess go
		// ahead.
		canPlay = true;

		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mProgressTextView.stopWordAnimation(
					R.string.tips_stop_play_tape, 0, null, true);
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Undoes configBluetooth under the same conditions: unbinds only when the service was
		// bound, and unregisters the receiver whenever Bluetooth exists.
		if (isSupportBlueTooth) {
			if (!isCallSystemBluetooth) {
				context.unbindService(conn);
			}
			context.unregisterReceiver(mReceiver);
		}
	}

	private BluetoothPopupWindow mBluetoothPopupWindow;

	/**
	 * 蓝牙服务连接对象
	 */
	ServiceConnection conn = new ServiceConnection() {
		// Keeps mBluetoothServiceMessenger in step with the binding, so senders can tell whether
		// the service is reachable.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("ServiceConnection","--onServiceDisconnected--");
			mBluetoothServiceMessenger = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ServiceConnection","--onServiceConnected--");
			mBluetoothServiceMessenger = new Messenger(service);

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// The two popup request codes come back from the discoverability dialog; a non-zero result
		// means the user accepted. The device saved under the same code in ActionData is then sent
		// to the service (what 4081, "device" parcel) or bonded through ClsUtils.
		switch (requestCode) {
		case BluetoothPopupWindow.DEVICE_START_CONNECTING:
			if (resultCode != 0) {
				BluetoothDevice device = mBluetoothPopupWindow.ActionData
						.get(BluetoothPopupWindow.DEVICE_START_CONNECTING, null);
				if (device != null && mBluetoothServiceMessenger != null) {
					Message msg = Message.obtain();
					msg.what = 4081;
					Bundle bundle = new Bundle();
					bundle.putParcelable("device",device);
					msg.setData(bundle);
					try {
						mBluetoothServiceMessenger.send(msg);
						ProgressTextView mBluetoothStateView = mBluetoothPopupWindow.getStateView();
						mBluetoothStateView.setText(R.string.connecting);
						mBluetoothStateView.startWordAnimation(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}
			break;
		case BluetoothPopupWindow.DEVICE_START_PAIRING:
			if (resultCode != 0) {
				try {
					BluetoothDevice device = mBluetoothPopupWindow.ActionData
							.get(BluetoothPopupWindow.DEVICE_START_PAIRING, null);
					if (device != null) {
						ClsUtils.createBond(device.getClass(), device);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_ENABLE_BT_BY_SYS:
			// Returning from system Bluetooth settings reloads the detail so the button shows the
			// state the server holds.
			loadDeviceDetail();
			break;
		default:
			break;
		}
	}

	/**
	 * In-app anti-lost mode: enables Bluetooth on the server for the current device, then switches
	 * the phone's adapter on if needed. It builds the device popup once, shows it and restarts
	 * discovery.
	 */
	private void bluetoothAnti_lost() {

		isCallSystemBluetooth = false;
		if (mBluetoothAdapter == null) {
			configBluetooth();
			if (!isSupportBlueTooth) {
				// 设备无蓝牙
				mProgressTextView.stopWordAnimation(
						R.string.tips_no_bluetoothdevice, 0, null, true);
				return;
			}
		}

		mApiExcutor.excuteOnNewThread(
				Api.SHX520BluetoothControl, new ApiAction<String>() {

					@Override
					public String request(int apiId) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
						map.put("Flag", true);
						return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
					}

					@Override
					public boolean isSuccessed(String result) {
						// Every result is accepted, unlike the other requests that demand "0".
						return true;
					}

					@Override
					public void response(ReturnValue returnValue) {
						if (returnValue.isSuccess) {

							if (!mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.enable()) {
								ToastUtil.show(context, "蓝牙启动失败!");
							} else {
								if (mBluetoothPopupWindow == null) {

									mBluetoothPopupWindow = new BluetoothPopupWindow(context,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

									mBluetoothPopupWindow.setConnectedDevicOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												if (mBluetoothServiceMessenger != null) {
													Message msg = Message.obtain();
													msg.what = 4082;
													mBluetoothServiceMessenger.send(msg);
												}
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});

									mBluetoothPopupWindow.setOnClickScanButtonListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mBluetoothAdapter.cancelDiscovery();
											mBluetoothAdapter.startDiscovery();
										}
									});

									mBluetoothPopupWindow.setPariedDeviceOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											BluetoothDevice device = (BluetoothDevice) view.getTag();
											Intent discoverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
											// The user is asked to make the phone discoverable for
											// 500 seconds. The chosen device waits in ActionData
											// under the request code until onActivityResult reads
											// it back.
											discoverIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 500);
											mBluetoothPopupWindow.ActionData.append(BluetoothPopupWindow.DEVICE_START_CONNECTING, device);
											startActivityForResult(discoverIntent, BluetoothPopupWindow.DEVICE_START_CONNECTING);
										}
									});

									mBluetoothPopupWindow.setPariedDeviceOnDeleteListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											BluetoothDevice device = (BluetoothDevice) v.getTag();
											try {
												isDeviceWantToDelete = ClsUtils.cancelBondProcess(BluetoothDevice.class, device);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});

									mBluetoothPopupWindow.setFoundDevicOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											BluetoothDevice device = (BluetoothDevice) view.getTag();
											Intent discoverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
											discoverIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 500);
											mBluetoothPopupWindow.ActionData.append(BluetoothPopupWindow.DEVICE_START_PAIRING, device);
											startActivityForResult(discoverIntent, BluetoothPopupWindow.DEVICE_START_PAIRING);
										}
									});

									mBluetoothPopupWindow.setFocusable(true);
									mBluetoothPopupWindow.setOutsideTouchable(true);
									mBluetoothPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bluetooth_bg));
								}
								mBluetoothPopupWindow.showAtLocation(imageButton_bluetooth, Gravity.CENTER, 0, 0);
								if (mBluetoothAdapter.isDiscovering()) {
									mBluetoothAdapter.cancelDiscovery();
								}
								mBluetoothAdapter.startDiscovery();
							}
						}
					}
				}, null);

	}

	/**
	 * Status goes to mProgressTextView in system mode and to the popup's state view in in-app
	 * mode. Device events update the popup's lists only in in-app mode.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			ProgressTextView mBluetoothStateView = mProgressTextView;
			String action = intent.getAction();
			if (!isCallSystemBluetooth) {
				mBluetoothStateView = mBluetoothPopupWindow.getStateView();
			}
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				if (!isCallSystemBluetooth) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// 如果已经配对了就要添加到已经配对中去
					// 否则就是新发现的
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

					// Every found event re-adds all bonded devices. This keeps the paired list
					// current and, because addPairedDevice removes them from the found list, keeps
					// bonded devices out of it.
					for (BluetoothDevice bd : pairedDevices) {
						mBluetoothPopupWindow.addPairedDevice(bd);
					}

					// 如果没有发现且是未配对的就显示
					if (!mBluetoothPopupWindow.deviceHasFound(device)
							&& !mBluetoothPopupWindow.deviceHasPaired(device)) {
						mBluetoothStateView.simpleShowText(
							getResources().getString(R.string.found_bluetooth_device) + device.getName(),
							true);
					}
					// 每搜索到蓝牙设备时将其添加进列表

					mBluetoothPopupWindow.addFoundDevice(device);

					mBluetoothPopupWindow.notifyDataSetChanged();
				}

			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.e(TAG, "-----ACTION_ACL_CONNECTED----");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.e(TAG, "-----ACTION_ACL_DISCONNECTED----");
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

				if (!isCallSystemBluetooth) {
					Log.i(TAG, "-----ACTION_BOND_STATE_CHANGED----");
					// 获得已经搜索到的蓝牙设备
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					switch (device.getBondState()) {
					case BluetoothDevice.BOND_NONE:
						Log.d(TAG, "取消配对：" + device.getAddress());
						// 取消配对
						Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
						boolean isStillBonded = false;
						for (BluetoothDevice bd : set) {
							if (bd.getAddress().equals(device.getAddress())) {
								isStillBonded = true;
								break;
							}
						}
						// The row moves from paired to found only after a delete tap set
						// isDeviceWantToDelete and the device still appears in the adapter's
						// bonded set; the flag is then cleared.
						if (isStillBonded && isDeviceWantToDelete) {
							mBluetoothStateView.simpleShowText(R.string.cancel_paired_device, true);
							mBluetoothPopupWindow.cancelPairedDevice(device);
							mBluetoothPopupWindow.notifyDataSetChanged();
							isDeviceWantToDelete = false;
						}
						break;
					case BluetoothDevice.BOND_BONDING:
						Log.d(TAG, "正在配对......");
						mBluetoothStateView.setText(R.string.pairing);
						mBluetoothStateView.startWordAnimation(true);
						break;
					case BluetoothDevice.BOND_BONDED:
						Log.d(TAG, "完成配对");
						mBluetoothStateView.simpleShowText(R.string.paired_success, false);
						mBluetoothPopupWindow.addPairedDevice(device);
						mBluetoothPopupWindow.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
			}
			// A separate if chain, so discovery and service events are checked after the device
			// events above.
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (!isCallSystemBluetooth) {
					mBluetoothStateView.simpleShowText(R.string.scan_finish, false);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

				mBluetoothStateView.setText(R.string.scanning);
				mBluetoothStateView.startWordAnimation(true);
			}
			// 配对请求不做处理
			else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

			} else if (BluetoothService.ACTION_BLUETOOTH_CONNECTION_STATE_CHANGE.equals(action)) {
				int state = intent.getIntExtra("state",-1);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
				switch (state) {
				case 3:
					Log.i(TAG, "has connected: " + device.getName());
					mBluetoothPopupWindow.setConnectDevice(device);
					mBluetoothPopupWindow.notifyDataSetChanged();
					mBluetoothStateView.setText(R.string.connection_success);
					mBluetoothStateView.simpleShowText(R.string.connection_success, false);
					mBluetoothStateView.stopWordAnimation(
							getResources().getString(R.string.has_connected_to) + device.getName(),
							3000, null, false);
					ToastUtil.show(context, R.string.connection_success);
					break;
				default:
					break;
				}
			} else if (BluetoothService.ACTION_BLUETOOTH_CONNECTED.equals(action)) {
				if (!isCallSystemBluetooth) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
					Log.i(TAG, "has connected: " + device.getName());
					mBluetoothPopupWindow.setConnectDevice(device);
					mBluetoothPopupWindow.notifyDataSetChanged();
					mBluetoothStateView.setText(R.string.connection_success);
					mBluetoothStateView.simpleShowText(R.string.connection_success, false);
					mBluetoothStateView.stopWordAnimation(getResources().getString(R.string.has_connected_to) + device.getName(), 3000, null, false);
					ToastUtil.show(context, R.string.connection_success);
				}
			} else if (BluetoothService.ACTION_BLUETOOTH_CONNECT_FAIL.equals(action)) {
				if (!isCallSystemBluetooth) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
					mBluetoothStateView.simpleShowText(R.string.disConnected_device, true);
					mBluetoothPopupWindow.cancelConnectedDevice(device);
					Log.i(TAG, "setText disconnect bt name: " + device.getName());
				}
			} else if (BluetoothService.ACTION_BLUETOOTH_DISCONNECT.equals(action)) {
				if (!isCallSystemBluetooth) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
					mBluetoothStateView.simpleShowText(R.string.disConnected_device, false);
					mBluetoothPopupWindow.cancelConnectedDevice(device);
					mBluetoothPopupWindow.notifyDataSetChanged();
					Log.i(TAG, "setText disconnect bt name: " + device.getName());
				}
			}

			// Adapter on/off is handled in both modes. In-app mode refreshes the popup and, on
			// STATE_ON, starts discovery; system mode only shows a two-second notice.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Log.i(TAG, "-----ACTION_STATE_CHANGED----");
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					if (!isCallSystemBluetooth) {
						mBluetoothStateView.simpleShowText(R.string.bluetooth_state_off, false);
						mBluetoothPopupWindow.clearAllDevice();
						mBluetoothPopupWindow.notifyDataSetChanged();
					} else {
						mBluetoothStateView.stopWordAnimation(R.string.bluetooth_state_off, 2000, null, true) ;
					}
				} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					if (!isCallSystemBluetooth) {
						mBluetoothStateView.simpleShowText(R.string.bluetooth_state_on, false);
						// 搜索设备
						mBluetoothAdapter.startDiscovery();
					} else {
						mBluetoothStateView.stopWordAnimation(R.string.bluetooth_state_on, 2000, null, true) ;
					}
				}
			}
		}

	};

	/**
	 * Waits for the stopped refresh timer's thread to end before the first-login locate. It
	 * retries every second and gives up waiting on the fifth attempt, so the locate starts about
	 * five seconds after the first check at the latest; a thread that never ran also waits for the
	 * fifth attempt.
	 */
	private void updateUI(Message message) {

		if (message.what == 1) {

			testCount++;

			Log.w("登录成功后尝试第" + testCount + "次定位", "The state of mTimerThread:" + (mTimerThread == null ? "TERMINATED"
					: mTimerThread.getState()));

			if (mTimerThread != null
					&& mTimerThread.getState().equals(Thread.State.TERMINATED)) {
				mTimerThread = null;
				babyPosition();
			} else if (testCount == 5) {
				mTimerThread = null;
				babyPosition();
			} else {
				mHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}

	/**
	 * Both time fields and both select buttons open the wheel picker for the matching field.
	 */
	private class TimeSelectListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v instanceof EditText) {
				popTimePicker((EditText) v);
			} else {
				if (v.getId() == R.id.btn_select_start_time) {
					popTimePicker(txt_start_time);
				} else if (v.getId() == R.id.btn_select_end_time) {
					popTimePicker(txt_end_time);
				}

			}
		}

	}

	/**
	 * Toggles the watch's Bluetooth via the server by sending the opposite of the button's tag.
	 * Turning it on updates the button and opens the system Bluetooth settings; turning it off
	 * only updates the button, and a failed request leaves the button off.
	 */
	private void callSystemBluetooth() {
		isCallSystemBluetooth = true;
		if (mBluetoothAdapter == null) {
			configBluetooth();
			if (!isSupportBlueTooth) {
				// 设备无蓝牙
				mProgressTextView.stopWordAnimation(
						R.string.tips_no_bluetoothdevice, 0, null, true);
				return;
			}
		}

		final boolean deviceBluetoothState = (Boolean) imageButton_bluetooth.getTag(R.id.imageButton_bluetooth);

		mApiExcutor.excuteOnNewThread(
				Api.SHX520BluetoothControl,
				new ApiAction<String>() {

					@Override
					public String request(int apiId) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig
								.getCurDeviceSerialnumber());
						// 设备当前状态取相反
						map.put("Flag", !deviceBluetoothState);

						return mNetHelper.invoke(Api.getApi(apiId), map,
								String.class, context);
					}

					@Override
					public boolean isSuccessed(String result) {
						return super.isSuccessed(result)
								&& "0".equals(result);
					}

					@Override
					public void response(ReturnValue returnValue) {

						if (returnValue.isSuccess) {
							ToastUtil.show(context, returnValue.result.toString());
							if (!deviceBluetoothState) {
								imageButton_bluetooth.setTag(
										R.id.imageButton_bluetooth, true);
								imageButton_bluetooth
										.setBackgroundResource(R.drawable.bluetee_btn_1);

								Intent enableBtIntent = new Intent(
										Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivityForResult(enableBtIntent,
										REQUEST_ENABLE_BT_BY_SYS);
								NetHelper.cook = null;
							} else {
								imageButton_bluetooth.setTag(
										R.id.imageButton_bluetooth, false);
								imageButton_bluetooth
										.setBackgroundResource(R.drawable.bluetee_btn_0);
							}
						} else {
							imageButton_bluetooth.setTag(
									R.id.imageButton_bluetooth, false);
							imageButton_bluetooth
									.setBackgroundResource(R.drawable.bluetee_btn_0);
						}
					}
				}, null);


	}

	/**
	 * Popup listing the connected device and the paired and found devices, each keyed by address.
	 * The add and cancel methods keep an address out of both maps at once, and
	 * notifyDataSetChanged rebuilds every row from the maps.
	 */
	private class BluetoothPopupWindow extends PopupWindow implements SlideView.OnSlideListener{

		private ProgressTextView tv_bluetooth_state;
		private LinearLayout ll_connected_device;
		private TextView tv_connected_device;
		private LinearLayout ll_has_paired_device;
		private LinearLayout ll_has_found_device;
		private SlideScrollView bluetooth_slidescrollView;
		private View contentView;
		private TextView btn_scan;

		private BluetoothDeviceListAdapter pairedDeviceAdapter;
		private BluetoothDeviceListAdapter foundDeviceAdapter;

		private LayoutInflater mLayoutInflater;

		/**
		 * LinkedHashMap keeps insertion order, so rows appear in the order the devices were added.
		 */
		private LinkedHashMap<String, BluetoothDevice> pairedDevices = new LinkedHashMap<String, BluetoothDevice>() ;
		private LinkedHashMap<String, BluetoothDevice> foundDevices = new LinkedHashMap<String, BluetoothDevice>();

		/**
		 * 上次已经呈现出删除</br>键的条目,使得后面的条目点下后自动关闭
		 */
		private SlideView mLastSlideViewWithStatusOn;

		/**
		 * 当前触屏的条目
		 */
		private SlideView mFocusedItemView = null;

		/**
		 * Request codes for the discoverability dialog, also used as keys into ActionData.
		 */
		public final static int DEVICE_START_CONNECTING = 204;
		public final static int DEVICE_START_PAIRING = 255;

		/**
		 * Device waiting for the discoverability result, keyed by request code.
		 */
		public SparseArray<BluetoothDevice> ActionData = new SparseArray<BluetoothDevice>();

		private View.OnClickListener mFoundDevicOnClickListener;
		private View.OnClickListener mPariedDeviceOnClickListener;
		private View.OnClickListener mPariedDeviceOnDeleteListener;
		private View.OnClickListener mConnectedDevicOnClickListener;

		public BluetoothPopupWindow(Context context, int width, int height) {
			mLayoutInflater = LayoutInflater.from(context);
			contentView = mLayoutInflater.inflate(R.layout.popupwindow_bluetooth, null);
			setContentView(contentView);
			setWidth(width);
			setHeight(height);

			pairedDeviceAdapter = new BluetoothDeviceListAdapter(context);
			foundDeviceAdapter = new BluetoothDeviceListAdapter(context);

			tv_connected_device = (TextView) contentView.findViewById(R.id.tv_connected_device);
			ll_has_paired_device = (LinearLayout) contentView.findViewById(R.id.ll_has_paired_device);
			ll_has_found_device = (LinearLayout) contentView.findViewById(R.id.ll_has_found_device);
			tv_bluetooth_state = (ProgressTextView) contentView.findViewById(R.id.tv_bluetooth_state);
			ll_connected_device = (LinearLayout) contentView.findViewById(R.id.ll_connected_device);
			bluetooth_slidescrollView = (SlideScrollView) contentView.findViewById(R.id.bluetooth_slidescrollView);
			// On ACTION_DOWN the paired row under the finger is located. That event and every
			// later event of the gesture go to that row, which drives its swipe-to-delete.
			bluetooth_slidescrollView.setOnChildViewTouchListener(new SlideScrollView.OnChildViewTouchListener() {
				@Override
				public void onChildViewTouchEvent(MotionEvent event) {
					Log.d("onChildViewTouchEvent", event);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();
						mFocusedItemView = (SlideView) bluetooth_slidescrollView
								.pointToView(x, y, ll_has_paired_device, 1);
						break;
					}
					default:
						break;
					}
					if (mFocusedItemView != null) {
						mFocusedItemView.onRequireTouchEvent(event);
					}
				}
			});
			btn_scan = (TextView) contentView.findViewById(R.id.btn_scan);
			// Stops the parent of the paired list from intercepting touches, so horizontal swipes
			// reach the rows.
			ll_has_paired_device.getParent().requestDisallowInterceptTouchEvent(
					true);
		}

		public ProgressTextView getStateView(){
			return tv_bluetooth_state;
		}

		public void clearAllDevice() {
			pairedDevices.clear();
			foundDevices.clear();
		}

		/**
		 * The connected device leaves both lists and is shown on its own. Its tag holds the device
		 * for cancelConnectedDevice and the connected-row click listener.
		 */
		public void setConnectDevice(BluetoothDevice device) {
			tv_connected_device.setText(device.getName());
			tv_connected_device.setVisibility(View.VISIBLE);

			tv_connected_device.setTag(device);

			pairedDevices.remove(device.getAddress());
			foundDevices.remove(device.getAddress());
			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_1);
			tv_connected_device.setOnClickListener(mConnectedDevicOnClickListener);
		}

		public void setPariedDeviceOnDeleteListener(View.OnClickListener mPariedDeviceOnDeleteListener) {
			this.mPariedDeviceOnDeleteListener = mPariedDeviceOnDeleteListener;
		}

		public void setConnectedDevicOnClickListener(View.OnClickListener mConnectedDevicOnClickListener) {
			this.mConnectedDevicOnClickListener = mConnectedDevicOnClickListener;
		}

		public void setPariedDeviceOnClickListener(
				View.OnClickListener mPariedDeviceOnClickListener) {
			this.mPariedDeviceOnClickListener = mPariedDeviceOnClickListener;
		}

		public void setFoundDevicOnClickListener(
				View.OnClickListener mFoundDevicOnClickListener) {
			this.mFoundDevicOnClickListener = mFoundDevicOnClickListener;
		}

		// 取消连接
		public void cancelConnectedDevice(BluetoothDevice device) {
			// The Bluetooth button turns off in every case. The device returns to the paired list
			// only when it matches the one shown as connected.
			BluetoothDevice bd = (BluetoothDevice) tv_connected_device
					.getTag();

			imageButton_bluetooth
					.setBackgroundResource(R.drawable.bluetee_btn_0);

			if (bd != null && device.getAddress().equals(bd.getAddress())) {
				tv_connected_device.setText("");
				tv_connected_device.setVisibility(View.GONE);
				addPairedDevice(bd);
			}
		}

		// 取消配对
		public void cancelPairedDevice(BluetoothDevice device) {
			pairedDevices.remove(device.getAddress());
			foundDevices.put(device.getAddress(), device);
		}

		public void clearFoundDevice(BluetoothDevice device) {
			foundDevices.remove(device);
		}

		public void addPairedDevices(Set<BluetoothDevice> pairedDevices) {

			if (pairedDevices != null) {
				for (BluetoothDevice bd : pairedDevices) {
					addPairedDevice(bd);
				}
			}
		}

		public void addFoundDevices(Set<BluetoothDevice> foundDevices) {
			if (foundDevices != null) {
				for (BluetoothDevice bd : foundDevices) {
					addFoundDevice(bd);
				}
			}
		}

		public void setOnClickScanButtonListener(View.OnClickListener mOnClickScanButtonListener) {
			btn_scan.setOnClickListener(mOnClickScanButtonListener);
		}

		public boolean deviceHasFound(BluetoothDevice device) {
			return foundDevices.containsKey(device.getAddress());
		}

		public boolean deviceHasPaired(BluetoothDevice device) {
			return pairedDevices.containsKey(device.getAddress());
		}

		/**
		 * Paired devices are never listed as found. An existing entry is replaced only when the
		 * reported name differs.
		 */
		public void addFoundDevice(BluetoothDevice device) {
			String address = device.getAddress();
			if (!deviceHasPaired(device)) {
				if (deviceHasFound(device)) {
					BluetoothDevice d = foundDevices.get(address);

					if (!d.getName().equals(device.getName())) {
						foundDevices.put(address,device);
					}

				} else {
					foundDevices.put(address,device);
				}
			}
		}

		/**
		 * Moves the device out of the found list. An existing paired entry is replaced only when
		 * the name differs.
		 */
		public void addPairedDevice(BluetoothDevice device) {
			String address = device.getAddress();
			if (deviceHasFound(device)) {
				foundDevices.remove(address);
			}
			if (deviceHasPaired(device)) {
				BluetoothDevice bd = pairedDevices.get(address);
				if (!bd.getName().equals(device.getName())) {
					pairedDevices.put(address,device);
				}
			} else {
				pairedDevices.put(address,device);
			}
		}

		/**
		 * Paired rows are wrapped in a SlideView whose delete area is tagged with the device, and
		 * every row is tagged with its device for the click listeners. Found rows are plain and
		 * cannot be swiped.
		 */
		public void notifyDataSetChanged() {

			ll_has_paired_device.removeAllViewsInLayout();

			Set<String> set = pairedDevices.keySet();
			for (String address : set) {
				BluetoothDevice bd = pairedDevices.get(address);
				SlideView mSlideView = new SlideView(context);

				LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(R.layout.item_popupwindow_bluetooth_device, null);

				TextView tv = (TextView) ll.findViewById(R.id.bluetooth_device_name);

				tv.setText(bd.getName());
				ll.setOnClickListener(mPariedDeviceOnClickListener);
				ll.setTag(bd);

				ll.setBackgroundResource(R.drawable.bluetooth_device_item_selector);

				RelativeLayout delete_holder = (RelativeLayout) mSlideView.findViewById(R.id.holder);
				delete_holder.setTag(bd);

				mSlideView.setContentView(ll);
				mSlideView.setOnSlideListener(this);
				delete_holder.setOnClickListener(mPariedDeviceOnDeleteListener);
				mSlideView.shrink();
				ll_has_paired_device.addView(mSlideView);
			}

			ll_has_found_device.removeAllViewsInLayout();

			for (String address : foundDevices.keySet()) {
				BluetoothDevice bd = foundDevices.get(address);

				LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(R.layout.item_popupwindow_bluetooth_device, null);

				TextView tv = (TextView) ll.findViewById(R.id.bluetooth_device_name);
				tv.setText(bd.getName());

				ll.setOnClickListener(mFoundDevicOnClickListener);
				ll.setTag(bd);

				ll.setBackgroundResource(R.drawable.bluetooth_device_item_selector);
				ll_has_found_device.addView(ll);
			}

			contentView.invalidate();

		}

		@Override
		public void onSlide(View view, int status) {

			// Only one row stays slid open: when another row moves, the last open row is shrunk,
			// and a row that slides open becomes the new last one.
			if (mLastSlideViewWithStatusOn != null
					&& mLastSlideViewWithStatusOn != view) {
				mLastSlideViewWithStatusOn.shrink();
			}

			if (status == SlideView.SLIDE_STATUS_ON) {
				mLastSlideViewWithStatusOn = (SlideView) view;
			}

		}

	}
}

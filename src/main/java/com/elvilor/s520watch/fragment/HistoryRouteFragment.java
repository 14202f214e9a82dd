/*
 * Plays back a tracked device's past route on an AMap map shown inside this fragment. The nav-bar
 * button opens a popup where the user picks a start and end time, which default to the five hours
 * before the device's last GPS time when that time parses. Confirming fetches the trace on a
 * background thread, parses it into points and hands them to the UI thread. Playback then steps
 * through totalLatlngList one point at a time via the PlayThread runnable, moving the device
 * marker, extending a red polyline and following with the camera, while a sleeping TimeStep thread
 * paces each step by the speed seek bar. The play, replay, finish and cancel buttons share the
 * IsPlay and PlayIndex fields with that loop, and ClearMap resets the drawn state between runs,
 * while lifecycle methods forward to the MapView and hold a screen wake lock only while the
 * fragment is resumed.
 */
package com.elvilor.s520watch.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.RunningTaskUtil;
import com.elvilor.s520watch.utils.ScreenUtils;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.date.JudgeDate;
import com.elvilor.s520watch.view.date.ScreenInfo;
import com.elvilor.s520watch.view.date.WheelMain;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * 历史行动轨迹
 */
@SuppressLint({ "HandlerLeak", "WakelockTimeout" })
public class HistoryRouteFragment extends BaseFragment implements
		OnMarkerClickListener, InfoWindowAdapter {
	// Key under which onCreateView registers a callback with mOnNotificationListener; the callback
	// hides the map view while this fragment is not hidden.
	public static final int NOTIFICATION_HIDE_MAPVIEW=0xACEDFF01;

	private MapView mMapView;
	private ImageButton btn_more;
	private ProgressDialog pd;

	private PowerManager pm;
	// Screen-dim wake lock created in onCreateView, acquired in onResume and released in onPause,
	// so the screen stays on only while the fragment is in the foreground.
	private WakeLock mWakeLock;

	// marker is the moving device marker, also the one whose info window a map tap hides;
	// Startmarker marks the first drawn point. ClearMap nulls both so the next playback step adds
	// them again.
	private Marker marker, Startmarker;

	protected String startDateStr;// 查询开始时间
	protected String endDateStr;// 查询结束时间
	private EditText txt_start_time, txt_end_time;
	// Tracks whether the time popup is showing; the popup's dismiss listener resets it together
	// with the nav-bar icon.
	private boolean isTimePopupOpen = false;
	private Button btn_select_start_time, btn_select_end_time,
			btn_select_time_ok;
	// Parser used only by popTimePicker to prefill the wheels; it has minute precision, unlike the
	// seconds format used for the default range.
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private WheelMain wheelMain;
	private LayoutInflater layoutInflater;
	private PopupWindow window;
	Button Btn_Play, btn_revPlay, btn_Fin;
	SeekBar SeekBat_PlaySpeed;
	LinearLayout view_Bootom_Tool;
	// Red path polyline; created once the drawn path has two points and updated afterwards with
	// setPoints.
	Polyline lineCs = null;
	// Replaced wholesale on the UI thread each time a query returns data; each playback step reads
	// it at PlayIndex.
	protected List<LatLng> totalLatlngList = new ArrayList<LatLng>();// 所有轨迹点列表集合
	// Zoom used for every camera move; the camera listener copies the user's current zoom here so
	// playback keeps it. Starts at 14.
	float zoom = 14;
	private LinearLayout view_map;
	private ProgressBar pb_play_progress;
	private TextView progress_text;
	private ImageButton button_cancle;
	private LinearLayout ll_progress_container;
	private TextView pop_play_finished;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// The path drawn so far during playback, without consecutive duplicates; unlike
	// totalLatlngList it is emptied by ClearMap.
	protected List<LatLng> latlngList = new ArrayList<LatLng>();
	private TimerTask timerTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initPreviousPage();
		rootView = inflater.inflate(R.layout.fragment_historyroute, null);
		layoutInflater = inflater;
		view_map = (LinearLayout) rootView.findViewById(R.id.view_map);
		// 回播进度条子集
		pb_play_progress = (ProgressBar) rootView
				.findViewById(R.id.progress_bar);
		ll_progress_container = (LinearLayout) rootView
				.findViewById(R.id.ll_progress_container);
		//提示底部消失的滚动框
		pop_play_finished = (TextView) rootView
				.findViewById(R.id.pop_play_finished);
		// The map view is created in code and added to view_map rather than inflated; its onCreate
		// is forwarded before use, as are the other lifecycle calls further down.
		mMapView = new MapView(context);
		view_map.addView(mMapView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Four frames for the animated device marker; MarkerOptions.icons with period(24) cycles
		// through them. onLowMemory recycles and empties this list.
		markerList.add(BitmapDescriptorFactory.fromResource(R.drawable.mark_red_1));
		markerList.add(BitmapDescriptorFactory.fromResource(R.drawable.mark_red_2));
		markerList.add(BitmapDescriptorFactory.fromResource(R.drawable.mark_red_3));
		markerList.add(BitmapDescriptorFactory.fromResource(R.drawable.mark_red_4));
		mMapView.onCreate(savedInstanceState);
		
		pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK , "My Tag");
		
		mOnNotificationListener.configNotification(NOTIFICATION_HIDE_MAPVIEW, this, new ActionCallBack() {
			
			@Override
			public boolean call() {
				// Only a visible fragment hides its map; a hidden one leaves the view alone but
				// still reports the notification as handled.
				if(!isHidden()){
					mMapView.setVisibility(View.INVISIBLE);				
				}
				return true;
			}
		});
		
		SeekBat_PlaySpeed = (SeekBar) rootView
				.findViewById(R.id.SeekBat_PlaySpeed);
		view_Bootom_Tool = (LinearLayout) rootView
				.findViewById(R.id.view_Bootom_Tool);
		// The playback toolbar stays hidden until a query returns points.
		view_Bootom_Tool.setVisibility(View.GONE);
		Btn_Play = (Button) rootView.findViewById(R.id.Btn_Play);
		btn_revPlay = (Button) rootView.findViewById(R.id.btn_revPlay);
		btn_Fin = (Button) rootView.findViewById(R.id.btn_Fin);
		progress_text = (TextView) rootView.findViewById(R.id.progress_text);
		button_cancle = (ImageButton) rootView.findViewById(R.id.button_cancle);
		// Cancel stops playback and wipes the drawn route but leaves totalLatlngList and PlayIndex
		// as they are; unlike the finish button it does not redraw the device marker.
		button_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IsPlay = false;
				ClearMap();
				view_Bootom_Tool.setVisibility(View.GONE);
				ll_progress_container.setVisibility(View.GONE);
			}
		});
		return rootView;
	}

	// Index of the next point of totalLatlngList to draw; a value past the last index is the
	// finished state.
	int PlayIndex = 0;
	// Gate checked at the start of every playback step; setting it false stops the loop at its
	// next step without cancelling a pending timer thread.
	boolean IsPlay = true;

	@Override
	public void initNavBar(View v) {
		// btn_more is assigned only here, so the nav-bar setup runs once even if initNavBar is
		// called again.
		if (btn_more == null) {
			TextView textView_title = (TextView) v
					.findViewById(R.id.textView_title);
			// Title is entry 4 of the picName string array.
			textView_title.setText(getResources().getStringArray(
					R.array.picName)[4]);
			btn_more = (ImageButton) v.findViewById(R.id.imageButton_setting);
			btn_more.setBackgroundDrawable(null);
			btn_more.setImageResource(R.drawable.gj_open);
			btn_more.setVisibility(View.VISIBLE);
			btn_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (isTimePopupOpen) {
						btn_more.setImageResource(R.drawable.gj_open);
						isTimePopupOpen = false;
						Log.w("btn_more", "这段代码永远不会执行!");
					} else {
						// The popup only opens while the host activity is the one in front;
						// otherwise the click is ignored with a log line.
						if (context != RunningTaskUtil
								.getCurrentRunningActivity()) {// 判断当前显示的Activity是否是宿主Activity
							Log.w("doPlayBack()", "当前Activity不是宿主Activity!");
							return;
						}
						// With no current device there is nothing to query, so a toast is shown
						// and the icon stays unchanged.
						if (ManbuConfig.CurDevice == null) {
							ToastUtil.show(context, R.string.tips_no_device);
							return;
						}
						btn_more.setImageResource(R.drawable.gj_close);
						isTimePopupOpen = true;
						View contentView = layoutInflater.inflate(
								R.layout.pop_view, null);

						TextView txt_dev_name = (TextView) contentView
								.findViewById(R.id.txt_dev_name);
						txt_dev_name.setText(ManbuConfig.CurDevice
								.getDeviecName());

						window = new PopupWindow(rootView);
						window.setContentView(contentView);
						window.setAnimationStyle(R.style.popwin_anim_style);
						window.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
						window.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						window.setFocusable(true);
						window.setTouchable(true);
						window.setOutsideTouchable(true);
						// A non-null background is what lets setOutsideTouchable dismiss the popup
						// on an outside tap.
						window.setBackgroundDrawable(new BitmapDrawable());
						window.setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss() {
								isTimePopupOpen = false;
								btn_more.setImageResource(R.drawable.gj_open);
							}
						});

						txt_start_time = (EditText) contentView
								.findViewById(R.id.txt_start_time);
						txt_end_time = (EditText) contentView
								.findViewById(R.id.txt_end_time);
						// One listener serves both text fields and both picker buttons; a field
						// click opens the picker for itself, a button click for its matching
						// field.
						OnClickListener timeSelectListener = new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (v instanceof EditText) {
									popTimePicker((EditText) v);
								} else if (v.getId() == R.id.btn_select_start_time) {
									popTimePicker(txt_start_time);
								} else if (v.getId() == R.id.btn_select_end_time) {
									popTimePicker(txt_end_time);
								}
							}
						};
						txt_start_time.setOnClickListener(timeSelectListener);
						txt_end_time.setOnClickListener(timeSelectListener);
						// TYPE_NULL keeps the soft keyboard from opening, so the fields change
						// only through the picker.
						txt_start_time.setInputType(InputType.TYPE_NULL);
						txt_end_time.setInputType(InputType.TYPE_NULL);

						btn_select_start_time = (Button) contentView
								.findViewById(R.id.btn_select_start_time);
						btn_select_start_time
								.setOnClickListener(timeSelectListener);

						btn_select_end_time = (Button) contentView
								.findViewById(R.id.btn_select_end_time);
						btn_select_end_time
								.setOnClickListener(timeSelectListener);

						// The default range ends at the device's last GPS time and starts
						// 5*60*60*1000 = 18,000,000 ms, five hours, earlier, both formatted as
						// yyyy-MM-dd HH:mm:ss. If that time is null or fails to parse, the
						// exception is logged and the fields stay empty.
						try {
							String lastActivityTime = ManbuConfig.CurDevice.getGpsTime();// 当前定位时间
							DateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
							Date endDate = df.parse(lastActivityTime);
							Date startDate = new Date(endDate.getTime()-5*60*60*1000);
							endDateStr = lastActivityTime;
							startDateStr = df.format(startDate);
							txt_end_time.setText(endDateStr);
							txt_start_time.setText(startDateStr);
						} catch (Exception e) {
							Log.e("initDefaultDate()", e);
						}

						btn_select_time_ok = (Button) contentView
								.findViewById(R.id.btn_select_time_ok);
						btn_select_time_ok.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (v.getId() == R.id.btn_select_start_time
										|| v.getId() == R.id.btn_select_end_time) {
									wheelMain = new WheelMain(v);
									final View view = v;
									new AlertDialog.Builder(context)
											.setTitle(R.string.time_prompt)
											.setPositiveButton(
													R.string.sure,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (view.getId() == R.id.btn_select_start_time) {
																txt_start_time
																		.setText(wheelMain
																				.getTime());
															} else if (view
																	.getId() == R.id.btn_select_end_time) {
																txt_end_time
																		.setText(wheelMain
																				.getTime());
															}
														}
													})
											.setNegativeButton(
													R.string.cancel,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).show();
								} else {
									// Confirming closes the popup, reads both fields as the query
									// range, and shows a cancelable progress dialog while the
									// trace is fetched off the UI thread.
									window.dismiss();
									startDateStr = txt_start_time.getText()
											.toString();
									endDateStr = txt_end_time.getText().toString();
									String title = getResources().getString(
											R.string.load_trace_data);
									String msg = getResources().getString(
											R.string.load_trace_data_wait);
									pd = ProgressDialog.show(context, title, msg,
											true);
									pd.setCancelable(true);
									// Network work runs on a plain thread; every UI change from it
									// goes through runOnUiThread, and the finally block dismisses
									// the progress dialog however the query ends.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												NetHelper netHelper = NetHelper
														.getInstance();
												String deviceSerialNumber = ManbuConfig
														.getCurDeviceSerialnumber();
												// A null or empty serial number skips the query and
												// shows the no-device toast.
												if (deviceSerialNumber != null
														&& !""
																.equals(deviceSerialNumber)) {
													String traceDataStr = netHelper.GetDeviceTraceDataStr(
															deviceSerialNumber,
															startDateStr,
															endDateStr, context);//查询轨迹信息
													// An empty reply means no points in the range; the
													// return still passes through finally, so the dialog
													// closes.
													if (traceDataStr == null
															|| traceDataStr
																	.equals("")) {
														context.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																String msg = getResources()
																		.getString(
																				R.string.no_data_current_time);
																ToastUtil.show(
																		context,
																		msg);
															}
														});
														return;
													}
													// The points are read here and handed to the UI
													// thread, which alone touches the playback state.
													final List<LatLng> points = new ArrayList<LatLng>();
														// 取每个点位置
														String[] locations = traceDataStr
																.split(";");
														// Records are separated by ';' and fields by ',';
														// field 2 is the latitude and field 3 the longitude,
														// e.g. "a,b,30.5,114.3" gives LatLng(30.5, 114.3). A
														// record with fewer than four fields or a
														// non-numeric value throws, the outer catch logs it,
														// and no playback starts.
														for (int i = 0; i < locations.length; i++) {
															String[] loc_data = locations[i]
																	.split(",");

															double lat = Double
																	.parseDouble(loc_data[2]);
															double lng = Double
																	.parseDouble(loc_data[3]);
															points.add(new LatLng(lat, lng));
														}
														// The step runnable is rebuilt on each successful
														// query and assigned before the UI-thread setup
														// below runs it; the playback buttons call it
														// through this field.
														PlayThread = new Runnable() {
															@Override
															public void run() {
																// One playback step, always run on the UI thread. It
																// draws totalLatlngList[PlayIndex], advances the
																// index and queues the next step; past the last
																// point it hides the controls and shows the finished
																// banner instead.
																if (IsPlay) {
																	// Past the end: hide the progress bar and toolbar,
																	// slide the finished banner down by its own height
																	// in 500 ms and hold it there, then 1000 ms later
																	// slide it back up in 500 ms. No timer is queued, so
																	// the loop stops here.
																	if (PlayIndex > totalLatlngList
																			.size() - 1) {
																		ll_progress_container
																				.setVisibility(View.GONE);
																		// 不显示移动操作选项
																		view_Bootom_Tool
																				.setVisibility(View.GONE);
																		// 使用Translate动画框架
																		final int height = pop_play_finished.getHeight();
																		TranslateAnimation ta1 = new TranslateAnimation(0,0,0,height);
																		ta1.setDuration(500);
																		ta1.setFillAfter(true);
																		ta1.setAnimationListener(new AnimationListener() {
																			
																			@Override
																			public void onAnimationStart(
																					Animation animation) {
																			}
																			
																			@Override
																			public void onAnimationRepeat(
																					Animation animation) {
																			}
																			
																			@Override
																			public void onAnimationEnd(
																					Animation animation) {
																				new Handler().postDelayed(new Runnable() {
																					
																					@Override
																					public void run() {
																						// 使用Translate动画框架
																						TranslateAnimation ta2 = new TranslateAnimation(0,0,height,0);
																						ta2.setDuration(500);
																						pop_play_finished.startAnimation(ta2);
																					}
																				},1000);
																			}
																		});
																		pop_play_finished.startAnimation(ta1);
																		
																	} else {
																		// Progress counts the point about to be drawn, e.g.
																		// PlayIndex 0 of 4 points gives (0+1)*100/4 = 25%,
																		// and the last point gives 100%.
																		int percent = (PlayIndex + 1) * 100
																				/ totalLatlngList
																						.size();
																		progress_text
																				.setText(getString(R.string.has_completed)
																						+ percent
																						+ "%");
																		pb_play_progress
																				.setProgress(percent);
																		lastLatLng = totalLatlngList
																				.get(PlayIndex);
																		PlayIndex++;

																		// Checked before the new point is appended, so on
																		// the first step after ClearMap latlngList is still
																		// empty and the start marker appears on the second
																		// step, at the first drawn point.
																		if (Startmarker == null&& latlngList != null&& latlngList.size() > 0) {
																			LatLng latLng = latlngList.get(0);
																			Startmarker = addMarker(latLng);
																		}
																		// The device marker is created on the first step
																		// after a clear and only moved on later steps.
																		if (marker == null) {
																			MarkerOptions mop = new MarkerOptions()
																					.position(lastLatLng)// 设置Marker坐标
																					.title(ManbuConfig.CurDevice.getDeviecName())// 设置Marker的Title
																					.icons(markerList)
																					.draggable(true)
																					.period(24)
																					.anchor(0.5f,0.5f);// 锚点中心
																			marker = aMap.addMarker(mop);
																		} else {
																			marker.setPosition(lastLatLng);
																		}

																		// A repeated position is not appended, so the path
																		// never holds the same point twice in a row; a
																		// start-point style marker is dropped at that spot
																		// instead.
																		if (latlngList.size() > 0) {
																			LatLng previousLatLng = latlngList
																					.get(latlngList
																							.size() - 1);
																			if (!lastLatLng
																					.equals(previousLatLng)) {
																				latlngList
																						.add(lastLatLng);
																			}else{
																				addMarker(previousLatLng);
																			}
																		} else {
																			latlngList
																					.add(lastLatLng);
																		}
																		// A polyline needs two points, so it is first added
																		// when the path reaches two; from three points on,
																		// setPoints replaces its vertices with the whole
																		// path.
																		if (lineCs == null
																				&& latlngList
																						.size() > 1) {
																			PolylineOptions polylineOption = new PolylineOptions();
																			polylineOption
																					.color(Color.RED)
																					.width(20)
																					.addAll(latlngList);
																			lineCs = aMap
																					.addPolyline(polylineOption);
																		}

																		if (latlngList
																				.size() > 2) {
																			lineCs.setPoints(latlngList);
																		}

																		// The camera follows each point at the current zoom,
																		// which the camera listener keeps in step with the
																		// user's zoom changes.
																		aMap.animateCamera(CameraUpdateFactory
																				.newLatLngZoom(
																						lastLatLng,
																						zoom));
																		// At most one pacing thread is pending: a step that
																		// finds TimeStep set draws its point but queues
																		// nothing, and the pending thread's callback drives
																		// the next step.
																		if (TimeStep == null) {
																			TimeStep = new Thread(
																					new Runnable() {

																						@Override
																						public void run() {
																							try {
																								int progress = SeekBat_PlaySpeed
																										.getProgress();
																								// The delay shrinks as the speed bar rises: progress
																								// 0 waits 1200 ms, progress 50 waits 1200 - 500 =
																								// 700 ms.
																								int delay = 1200 - (progress * 10);
																								Thread.sleep(delay);
																							} catch (InterruptedException e) {
																								e.printStackTrace();
																							}
																							// Cleared before posting, so the step that runs next
																							// may start the following timer.
																							TimeStep = null;
																							context.runOnUiThread(new Runnable() {

																								@Override
																								public void run() {
																									// The step is posted even when paused; its own
																									// IsPlay check then makes it do nothing, which ends
																									// the loop until play is pressed again.
																									if (IsPlay) {
																										ll_progress_container
																												.setVisibility(View.VISIBLE);
																									}
																									PlayThread
																											.run();
																								}
																							});
																						}
																					});
																			TimeStep
																					.start();
																		}
																	}																	
																}																	
															}															
														};
														context.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																// Starting a new run: the fetched points replace the
																// old list, index and flag are reset, and the map is
																// cleared so no marker or line from an earlier run
																// remains.
																totalLatlngList.clear();
																totalLatlngList.addAll(points);
																PlayIndex = 0;
																IsPlay = true;
																ClearMap();
																view_Bootom_Tool
																		.setVisibility(View.VISIBLE);
																Btn_Play.setOnClickListener(new OnClickListener() {

																					@Override
																					public void onClick(View arg0) {
																						// Pause only flips the flag; resume flips it back
																						// and runs a step at once to restart the loop.
																						if (IsPlay) {
																							IsPlay = false;
																							Btn_Play.setBackgroundResource(R.drawable.start_search);
																						} else {
																							IsPlay = true;
																							PlayThread.run();
																							Btn_Play.setBackgroundResource(R.drawable.stop);
																						}
																					}
																				});
																btn_revPlay.setOnClickListener(new OnClickListener() {

																					@Override
																					public void onClick(View arg0) {
																						// Replay restarts from the first point on a cleared
																						// map.
																						IsPlay = true;
																						PlayIndex = 0;
																						ClearMap();// 清空地图
																						PlayThread.run();
																					}
																				});
																btn_Fin.setOnClickListener(new OnClickListener() {
																					@Override
																					public void onClick(View arg0) {
																						// Finish stops playback, clears the route and puts
																						// the device's current marker back.
																						view_Bootom_Tool.setVisibility(View.GONE);
																						ll_progress_container.setVisibility(View.GONE);
																						IsPlay = false;
																						ClearMap();
																						initDeviceInMap();
																					}
																				});
																// Draws the first point straight away; later points
																// follow through the TimeStep timer.
																PlayThread.run();
															}
														});												

												} else {
													context.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															String msg = getResources()
																	.getString(
																			R.string.tips_no_device);
															ToastUtil.show(
																	context,
																	msg);
														}
													});
												}

											} catch (Exception e) {
												Log.e("StartTrace()", e);
											} finally {
												context.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (pd != null)
															pd.dismiss();
													}
												});
											}
										}

									}).start();
								}
							}
						});
						// Anchored to the top-right of the screen, inset 10 dp horizontally and 60
						// dp vertically.
						window.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
								ScreenUtils.dip2px(context, 10),
								ScreenUtils.dip2px(context, 60));
					}
				}
			});
		}
	}

	// Pending pacing thread, or null when none is waiting; playback steps test it so two timers
	// are not queued.
	Thread TimeStep;
	// Point drawn by the latest playback step, used for the device marker and the camera.
	LatLng lastLatLng;
	// Null until the first query returns data; the playback buttons only get listeners after that.
	Runnable PlayThread;

	@Override
	public void onPause() {
		// Pausing releases the wake lock taken in onResume, stops playback and clears the route,
		// so a resumed fragment starts from the device marker rather than mid-playback.
		mWakeLock.release();
		IsPlay = false;
		ClearMap();
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		// The lock is acquired before the map resumes; initMapView then fetches the AMap again,
		// registers its listeners and redraws the device marker on each resume.
		mWakeLock.acquire();
		super.onResume();
		mMapView.onResume();
		initMapView();		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	protected boolean onScrollToMenu() {
		// Dismisses the time popup if it is showing; either way it reports true.
		if (window != null && window.isShowing()) {
			window.dismiss();
			return true;
		} else {
			return true;
		}
	}

	private AMap aMap;

	private void initMapView() {
		aMap = mMapView.getMap();
		aMap.setOnMarkerClickListener(this);  
		aMap.setInfoWindowAdapter(this);
		// A tap on the map hides the device marker's info window if it is open.
		aMap.setOnMapClickListener(new OnMapClickListener() {						
			@Override
			public void onMapClick(LatLng arg0) {
				if(marker!=null && marker.isInfoWindowShown()){
					marker.hideInfoWindow();
				}
			}
		});
		// Both callbacks store the camera's zoom, so later camera moves reuse whatever zoom the
		// user last chose.
		OnCameraChangeListener cameraChangeListener = new OnCameraChangeListener() {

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

	private void initDeviceInMap() {
		Log.i("initDeviceInMap()", "生成地图");
		// Without a current device nothing is drawn; any exception while building the marker is
		// logged and the map is left as it is.
		if (ManbuConfig.CurDevice != null) {
			try {
				// Position comes from getOffsetLat and getOffsetLng of the current device.
				LatLng latLng=new LatLng(ManbuConfig.CurDevice.getOffsetLat(),ManbuConfig.CurDevice.getOffsetLng());
				MarkerOptions mop = new MarkerOptions()
						.position(latLng)
						.anchor(0.5f, 0.5f)
						// 锚点中心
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
	}

	// Needs aMap, which initMapView sets from onResume. It empties the map and drops the marker,
	// start marker, polyline and drawn path, but keeps totalLatlngList and PlayIndex, so callers
	// wanting a fresh run reset PlayIndex themselves.
	void ClearMap() {
		aMap.clear();
		marker = null;
		Startmarker = null;
		lineCs = null;
		latlngList.clear();
		Log.w("ClearMap()", "**************Clear Map!*****************");
	}

	// Adds a start-point icon titled with the start_point string; returns null, adding nothing,
	// when the map is not set up yet.
	private Marker addMarker(LatLng latLng) {
		Marker marker=null;
		if (aMap != null) {
			String start_point = getResources().getString(R.string.start_point);
			marker = aMap.addMarker(new MarkerOptions()
					.position(latLng)
					.title(start_point)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory
							.fromBitmap(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.nav_route_result_start_point))));
		}
		return marker;
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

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

	// Marker动画图标集合
	private ArrayList<BitmapDescriptor> markerList = new ArrayList<BitmapDescriptor>();

	// Opens a date-time wheel dialog for one field. The wheels start at the field's value when
	// JudgeDate accepts it as yyyy-MM-dd HH:mm and parsing succeeds, otherwise at the current
	// time; confirming writes the wheel value back into that field.
	private void popTimePicker(EditText v) {
		final EditText txttime = v;
		View timepickerview = layoutInflater.inflate(R.layout.timepicker, null);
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
		// Calendar.MONTH is zero-based and is passed to the wheel as it is.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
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
								// The wheel's text is split into date and time parts and every
								// part is zero-padded to two digits, e.g. a time part 9:5 becomes
								// 09:05; parts of 10 or more, such as the year, stay unchanged.
								// The trailing '-' and ':' are trimmed.
								String[] dt = wheelMain.getTime().split(" ");
								String[] ds = dt[0].split("-");
								String[] ts = dt[1].split(":");
								String str = "";
								int t;
								// 日期和时间各段补零到两位
								for (int i = 0; i < ds.length; i++) {
									t = Integer.valueOf(ds[i]);
									ds[i] = (t >= 0 && t <= 9) ? "0" + t : t
											+ "";
									str += ds[i] + "-";
								}
								str = str.substring(0, str.length() - 1) + " ";
								for (int i = 0; i < ts.length; i++) {
									t = Integer.valueOf(ts[i]);
									ts[i] = (t >= 0 && t <= 9) ? "0" + t : t
											+ "";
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

	@SuppressLint("NewApi")
	@Override
	public View getInfoWindow(Marker arg0) {
		// The info window is filled from ManbuConfig.CurDevice whichever marker was tapped; with
		// no current device the inflated layout is returned unfilled.
		View infoWindow = layoutInflater.inflate(R.layout.popupwindow_deviceinfo, null);
		TextView pop_device_address = (TextView)infoWindow.findViewById(R.id.pop_device_address);
		TextView pop_device_power = (TextView)infoWindow.findViewById(R.id.pop_device_power);
		TextView pop_device_loc_time = (TextView)infoWindow.findViewById(R.id.pop_device_loc_time);
		ImageView pop_device_power_state = (ImageView)infoWindow.findViewById(R.id.pop_device_power_state);
        ImageView pop_device_loc_type=(ImageView)infoWindow.findViewById(R.id.pop_device_loc_type);
        if(ManbuConfig.CurDevice!=null){
        	pop_device_address.setText(ManbuConfig.CurDevice.getAddress());
        	// getLty() equal to 1 picks gps_dw, any other value jz_dw.
        	if(ManbuConfig.CurDevice.getLty()==1){
        		pop_device_loc_type.setImageResource(R.drawable.gps_dw);
        	}else{
        		pop_device_loc_type.setImageResource(R.drawable.jz_dw);
        	}
        	pop_device_loc_time.setText(ManbuConfig.CurDevice.getGpsTime());
        	short electricity=ManbuConfig.CurDevice.getElectricity();
        	pop_device_power.setText(electricity+"%");
        	// Battery icon by percentage band: 0 gives power_dw, 1-10 power_0, 11-20 power_1,
        	// 21-40 power_2, 41-60 power_3, 61-80 power_4, 81-100 power_5, e.g. 15 gives power_1;
        	// values below 0 or above 100 set no icon.
        	if(electricity==0){
        		pop_device_power_state.setBackgroundResource(R.drawable.power_dw);
        	}else if(0<electricity && electricity<=10){
        		pop_device_power_state.setBackgroundResource(R.drawable.power_0);
	        }else if(10<electricity && electricity<=20){
	        	pop_device_power_state.setBackgroundResource(R.drawable.power_1);
	        }else if(20<electricity && electricity<=40){
	        	pop_device_power_state.setBackgroundResource(R.drawable.power_2);
	        }else if(40<electricity && electricity<=60){
	        	pop_device_power_state.setBackgroundResource(R.drawable.power_3);
	        }else if(60<electricity && electricity<=80){
	        	pop_device_power_state.setBackgroundResource(R.drawable.power_4);
	        }else if(80<electricity && electricity<=100){
	        	pop_device_power_state.setBackgroundResource(R.drawable.power_5);
	        }			
		}
		return infoWindow;
	}	
}

/*
 * Lets the user draw a geofence on an AMap map by tapping points, or shows a fence already stored
 * in ManbuConfig.CurGeography in read-only form. Tapped vertices are kept in fencePoints, and
 * currentIndex marks the last one drawn. refreshMap redraws the device marker plus a circle for
 * one or two points, or a closed polygon for three or more. In add mode a Timer polls the device
 * location and redraws the map. The commit button serializes the points into a Device_Geography
 * and hands it to ElectronicfenceSettingFragment. The fragment also acts as the map's location
 * source, running network location updates while that layer is active, and requests a one-off
 * device position query during setup.
 */
package com.elvilor.s520watch.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device;
import com.elvilor.s520watch.entity.Device_Geography;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520SigleAddressQueryResult;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.utils.LogUtil;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 电子围栏
 */
public class ElectronicfenceMapFragment extends BaseFragment implements
		LocationSource, AMapLocationListener, AMap.OnMapClickListener {

	private View dialogView; // 弹出框
	private Dialog dialog; // 弹出框
	private TextView title_name;
	private EditText txt_name;
	private Spinner txt_type;
	private MapView mMapView; // 地图view
	private Device device;
	public static final int NOTIFICATION_HIDE_ELECTRONVIEW = 0x1000006;
	private AMap aMap;

	private Marker marker;
	private Circle circle;

	/**
	 * Only indices 0..currentIndex are drawn, so points beyond currentIndex stay in the list but
	 * are off the map after doPre.
	 */
	private ArrayList<LatLng> fencePoints = new ArrayList<LatLng>(); // 用来盛放顶点坐标点的集合
	/**
	 * Copy of the loaded fence's vertices, taken in showGIS; doSave compares against it to detect
	 * an unchanged edit.
	 */
	private ArrayList<LatLng> tempPoints = new ArrayList<LatLng>();
	private float zoom = 15;
	private Polygon polygon;

	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private int strokeColor = 0xffff0000; // 线颜色
	private int fillColor = Color.argb(127, 255, 255, 204); // 填充颜色
	private int strokeWidth = 3; // 线宽

	/**
	 * -1 means nothing is drawn; 0 or 1 gives a circle; 2 or more gives a polygon of the first
	 * currentIndex+1 points.
	 */
	private int currentIndex = -1;

	private Boolean IsAdd = true;
	/**
	 * Name of the loaded fence; together with tempPoints it tells doSave whether anything was
	 * edited.
	 */
	private String tempName = "";
	private long exitTime = 0;
	private Timer timer;// 设置定时器
	private NetHelper helper = NetHelper.getInstance();
	private LogUtil.AndroidLogger Log = LogUtil.getLogger(this);
	private int type = 2; // 1添加 2修改
	private FrameLayout frameLayout;
	private ImageButton imageButton_add = null;
	private LinearLayout view_map;
	private Button button_commit = null;
	private Button button_clear = null;
	private Device_Geography geography = null;

	/**
	 * Assigned only inside the timer task, so in edit mode, where the timer never starts, it stays
	 * null; doSave branches on it.
	 */
	private User user = null;

	/**
	 * Animation frames for the device marker, loaded once, cycled by initDeviceInMap and recycled
	 * in onDestroyView.
	 */
	private ArrayList<BitmapDescriptor> markerList = new ArrayList<BitmapDescriptor>();

	private ImageButton imageButton_switch_return;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initPreviousPage();
		rootView = inflater.inflate(R.layout.fragment_electronicfence_map,
				null);

		// 找到地图布局
		view_map = (LinearLayout) rootView.findViewById(R.id.view_map);

		dialogView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.activity_gaode_electronic_fence_diaolog, null);

		// This button belongs to the host activity's layout, not this fragment's; it is hidden on
		// entry and its click runs doSave.
		imageButton_add = (ImageButton) getActivity().findViewById(
				R.id.imageButton_setting);
		imageButton_add.setVisibility(View.GONE);

		button_clear = (Button) rootView.findViewById(R.id.button_clear);
		button_commit = (Button) rootView.findViewById(R.id.button_commit);

		frameLayout = (FrameLayout) rootView.findViewById(R.id.layout_hint);

		// 设备已添加则清除 提交按钮和提示语
		if (ManbuConfig.CurGeography != null) {
			button_clear.setVisibility(View.GONE);
			button_commit.setVisibility(View.GONE);
			frameLayout.setVisibility(View.GONE);
		}

		geography = new Device_Geography();

		button_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fencePoints.size() > 0) {
					doClear(v);

				}

			}
		});

		button_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Reads the global fence again, so the commit only acts in add mode, when no fence
				// exists yet.
				geography = ManbuConfig.CurGeography;

				if (geography == null) {
					if (fencePoints.size() == 0) {
						Toast.makeText(getActivity(), "请在地图上画出电子围栏",
								Toast.LENGTH_SHORT).show();
					} else {
						// doSave assigns the geography field, and the delayed runnable reads that
						// same field, so the bundle carries the object that doSave just built.
						doSave(view);
						rootView.setVisibility(View.INVISIBLE);
						Handler handler = new Handler();
						// After 100 ms the setting fragment replaces this one in
						// R.id.layout_fragment_listitem; rootView is hidden in the meantime.
						handler.postDelayed(new Runnable() {
							public void run() {
								// 实例化跳转界面
								ElectronicfenceSettingFragment vf = new ElectronicfenceSettingFragment();
								// 获取fragment管理器
								FragmentManager fm = getActivity()
										.getSupportFragmentManager();
								// 实例化事物
								FragmentTransaction transaction = fm
										.beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putSerializable("geography", geography);
								bundle.putSerializable("ComeFrom",
										ElectronicfenceMapFragment.class);
								vf.setArguments(bundle);

								transaction
										.replace(R.id.layout_fragment_listitem,
												vf);
								transaction.commit();
							}
						}, 100);
					}
				}

			}
		});

		// 绑定地图view
		if (mMapView == null) {
			// The MapView is created only once per fragment instance and kept in the field; the
			// four marker frames are likewise loaded only while markerList is empty.
			mMapView = new MapView(context); // 实例化地图view
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			view_map.addView(mMapView, lp);

			mMapView.setTag(R.id.layout_sliding_map, false);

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
		}
		// MapView.onCreate has to run before init calls getMap. findViews has to run before
		// showGIS, which writes the fence name into txt_name.
		mMapView.onCreate(savedInstanceState);

		findViews();

		init();

		// Edit mode shows the stored fence with map taps ignored; add mode instead starts polling
		// for the device position.
		if (ManbuConfig.CurGeography != null) {
			IsAdd = false;

			showGIS();
		} else {
			// 启动定时刷新定时器
			startTimer();
		}

		return rootView;
	}



	// 初始化控件
	private void findViews() {
		txt_name = (EditText) dialogView.findViewById(R.id.txt_name);
		txt_type = (Spinner) dialogView.findViewById(R.id.txt_type);

	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {

		aMap = mMapView.getMap();
		setUpMap();

		// 点添加
		imageButton_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doSave(v);

				// 隐藏保存按钮
				imageButton_add.setVisibility(View.GONE);

			}
		});

	}

	@SuppressWarnings("unused")
	public void doPre(View v) {

		// Can step down to -1, which hides every shape while keeping the points. A later tap then
		// inserts right after currentIndex: with A,B,C at index 2, doPre gives index 1, and
		// tapping D yields A,B,D,C drawn as the polygon A,B,D.
		if (currentIndex >= 0) {
			currentIndex--;
		}
		refreshMap();

	}

	// 清空所有图形
	public void doClear(View v) {
		// refreshMap then wipes the map only if a circle or polygon was drawn earlier, and redraws
		// just the device marker.
		currentIndex = -1;
		fencePoints.clear();
		refreshMap();
	}

	public void doNext(View v) {
		// Advances only while a hidden point remains, so currentIndex never goes past the last
		// list index.
		if (fencePoints.size() > currentIndex + 1) {
			currentIndex++;
		}
		refreshMap();
	}

	@SuppressWarnings("static-access")
	public void showGIS() {

		// 已有电子围栏
		Device_Geography geography = ManbuConfig.CurGeography;
		if (geography != null) {
			tempName = geography.getName();

			txt_name.setText(geography.getName());
			String pointstr = geography.getGeography();
			if (!TextUtils.isEmpty(pointstr)) {
				// The stored format is "lat,lng;" pairs, and String.split drops trailing empty
				// strings, so the final ';' adds no point. For example, "22.5,113.9;22.6,114.0;"
				// yields two points, with currentIndex ending at 1 and a circle drawn.
				String[] pointStrs = pointstr.split(";");
				for (int i = 0; i < pointStrs.length; i++) {
					String[] point = pointStrs[i].split(",");
					LatLng latLng = new LatLng(Double.parseDouble(point[0]),
							Double.parseDouble(point[1]));

					fencePoints.add(latLng);
					// Starting from -1, currentIndex ends at count-1, so all loaded points are
					// drawn.
					currentIndex++;

				}
			}
		}
		tempPoints.addAll(fencePoints);

		// 初始化坐标点
		int count = fencePoints.size();
		// initDeviceInMap animates to the device first; when the fence has points, the
		// animateCamera below then moves the view to the first vertex instead.
		initDeviceInMap();
		if (count > 0 && count < 3) {
			addCircle();
		}
		if (count >= 3) {
			addPolygon();
		}

		// 移动并缩放到指定视图
		if (count > 0) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					fencePoints.get(0), zoom));
		}
	}

	// 在地图上显示设备,也就是移动地图
	private void initDeviceInMap() {

		if (ManbuConfig.CurDevice == null)
			return;

		try {
			// Uses the device's offset coordinates, not its raw ones, as the marker position.
			LatLng mlatlng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(),
					ManbuConfig.CurDevice.getOffsetLng());

			// icons together with period(24) make the marker cycle through the four markerList
			// frames, and anchor(0.5f, 0.5f) centres the icon on the position.
			MarkerOptions mop = new MarkerOptions().position(mlatlng)
					.title(ManbuConfig.CurDevice.getDeviecName())
					.icons(markerList).period(24).anchor(0.5f, 0.5f);

			// 添加标注到地图上
			marker = aMap.addMarker(mop);
			marker.setPosition(mlatlng);
			marker.setTitle(ManbuConfig.CurDevice.getDeviecName());

			// 移动并缩放到指定视图
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mlatlng, zoom));

		} catch (Exception ex) {
			// Any exception here is only logged, so the map simply goes without a device marker.
			Log.e("initDeviceInMap()", ex.getMessage());
		}

	}

	// 设置地图参数
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标,
		// 圆圈的边框颜色
		myLocationStyle.strokeColor(Color.BLACK);
		// 圆圈的填充颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		// 圆圈的边框宽度
		myLocationStyle.strokeWidth(1.0f);

		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false//
		aMap.setOnMapClickListener(this);

		// 地图加载第一次时显示当前设备
		initDeviceInMap();

		// 查询设备位置
		initmap();
	}

	// 定时任务：刷新设备位置
	void startTimer() {
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// Snapshot of the current user, taken on the timer thread on each run.
				user = ManbuConfig.curUser;
				// 使用Map封装请求参数
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());

				// 获取服务器返回值
				MobileDevicAndLocation dev = mNetHelper.invoke(
						Api.getApi(Api.GetMobileDevicAndLocation), map,
						MobileDevicAndLocation.class, context);
				if (dev != null) {

					// 更新全局变量
					ManbuConfig.CurDevice = dev;

					// CurDevice is updated before this runs, so initDeviceInMap inside refreshMap
					// places the marker at the freshly returned position.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 先清除
							clearMap();
							// 再初始化，并重画已点的围栏
							refreshMap();
						}
					});

				}

			}
		};
		// First run is immediate, then every 25000 ms on the timer thread. The first non-null
		// reply calls clearMap, which cancels this timer, so polling stops after one successful
		// refresh; onDestroyView cancels it otherwise.
		timer.schedule(timerTask, 0, 25000); // 每25秒获取数据
	}

	// 刷新地图：清除旧图形，画新图形
	private void refreshMap() {
		// aMap.clear() also removes the device marker, which is why initDeviceInMap runs right
		// after. circle and polygon are never reset to null, so once any shape has been drawn,
		// every later refresh clears the map.
		if (circle != null || polygon != null) {
			aMap.clear();
		}

		initDeviceInMap();

		// Index 0 draws a 100 m circle around the single point, index 1 draws a circle through the
		// second point, and 2 or more draws a polygon.
		if (currentIndex < 2 && currentIndex > -1) {
			addCircle();
		}
		if (currentIndex >= 2) {
			addPolygon();
		}
	}

	/**
	 * 画圆型
	 */
	private void addCircle() {
		// With two points, the circle is centred on the first and passes through the second; for
		// example, points 250 m apart give a 250 m radius.
		double radius = 100.0;
		if (currentIndex == 1) {
			radius = AMapUtils.calculateLineDistance(fencePoints.get(0),
					fencePoints.get(1));
		}
		// 绘制一个圆形
		circle = aMap.addCircle(new CircleOptions().center(fencePoints.get(0))
				.radius(radius).strokeColor(strokeColor).fillColor(fillColor)
				.strokeWidth(strokeWidth));

	}

	private void addPolygon() {

		PolygonOptions options = new PolygonOptions();
		for (int i = 0; i <= currentIndex; i++) {
			options.add(fencePoints.get(i));
		}
		// Three drawn points therefore give four polygon vertices, with the first one repeated at
		// the end.
		options.add(fencePoints.get(0)); // 添加起始点,形成封闭状态
		polygon = aMap
				.addPolygon(options.strokeWidth(strokeWidth)
						.strokeColor(strokeColor).fillColor(fillColor));
	}

	// 清除标注并停止定时器
	void clearMap() {
		// Removes every overlay. marker is dropped, but circle and polygon keep their old
		// references, which refreshMap then uses as its "shape drawn" test.
		aMap.clear();
		marker = null;

		try {

			if (null != timer) {
				// Timer.cancel stops further runs; since this is called from the task's own UI
				// callback, polling ends after the first successful reply.
				timer.cancel();
				timer = null;
			}
		} catch (Exception ex) {
			Log.e("clearMap()", ex.getMessage());
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null) {

		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The manager is created once per activation and requests network fixes at most every 2000
		// ms or every 10 m of movement.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			/*
			 * 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		// Nulled after destory so that the next activate builds a fresh manager and requests
		// updates again.
		mAMapLocationManager = null;
	}

	/**
	 * 单击地图事件
	 */
	@Override
	public void onMapClick(LatLng point) {
		// While an existing fence is shown, map taps are ignored, keeping it read-only.
		if (ManbuConfig.CurGeography != null)
			return;
		if (fencePoints == null) {
			fencePoints = new ArrayList<LatLng>();
		}
		// Inserts at currentIndex+1 rather than appending, so after doPre a tap splices in a new
		// vertex and later points shift right.
		currentIndex++;
		fencePoints.add(currentIndex, point);
		refreshMap();
	}

	/**
	 * 保存
	 */
	public void doSave(View v) {
		if (type == 2) {
			if (fencePoints != null && fencePoints.size() > 0) {
				int count = fencePoints.size();
				// The unchanged check needs the same name, the same count and exactly equal
				// doubles at each index. In add mode tempPoints is empty, so whenever points exist
				// the sizes differ and the check is skipped.
				if (tempName.equals(txt_name.getText().toString())
						&& tempPoints.size() == fencePoints.size()) {
					// 判断是否相同
					int same = 0;
					for (int i = 0; i < fencePoints.size(); i++) {
						LatLng p1 = tempPoints.get(i);
						LatLng p2 = fencePoints.get(i);
						if (p1.latitude == p2.latitude
								&& p1.longitude == p2.longitude) {
							same++;
						}
					}
					if (same == count) {
						Toast.makeText(getActivity(), "请在地图上修改", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// 保存数据
				String strList = "";
				for (int i = 0; i < fencePoints.size(); i++) {
					LatLng latLng = fencePoints.get(i);
					// Builds the format that showGIS parses: two points give
					// "lat1,lng1;lat2,lng2;", including the trailing semicolon.
					strList += latLng.latitude + "," + latLng.longitude + ";";
				}

				// 区分用户和主人，设置不同的geography和序列号
				if (user != null) {

					// 手表主人
					geography = new Device_Geography();
					geography.setGeography(strList);

					if (ManbuConfig.CurGeography != null) {
						geography.set_id(ManbuConfig.CurGeography.get_id());
						Log.e("SSSS", ManbuConfig.CurGeography.get_id());
					}
					// （通过SHText850_Device_Geography的_id属性区分新增数据）
					geography.set_id(UUID.randomUUID().toString());
					// The serial number comes from the current device, or from the user's login
					// name when there is no device.
					geography
							.setSerialnumber(ManbuConfig.CurDevice != null ? ManbuConfig.CurDevice
									.getSerialnumber() : user.getLoginName());
					geography.setCreateTime(new Date());

					// The map and point list are emptied once the object is built, so the map is
					// blank while the fragment switch is pending.
					aMap.clear();
					fencePoints.clear();

				} else {
					// 已有电子围栏
					geography = ManbuConfig.CurGeography;

					geography.set_id(ManbuConfig.CurGeography.get_id());
					geography
							.setSerialnumber(ManbuConfig.CurDevice != null ? ManbuConfig.CurDevice
									.getSerialnumber() : user.getLoginName());

					geography.setCreateTime(new Date());
					aMap.clear();
					fencePoints.clear();

				}

			} else {
				Toast.makeText(getActivity(), "请在地图上画电子围栏",

				Toast.LENGTH_LONG).show();
			}

		} else if (type == 1) {
			// Dialog built from the same layout as dialogView and shown only when type is 1.
			dialog = new Dialog(context, R.style.myWeekMealDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_gaode_electronic_fence_diaolog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button ok = (Button) dialog.findViewById(R.id.bt_ok);
			Button cancel = (Button) dialog.findViewById(R.id.bt_qx);
			dialog.show();

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches type back to save mode and points txt_name/txt_type at the dialog's
					// own views, so a later doSave reads the name typed there.
					type = 2;
					findViews();
					txt_name = (EditText) dialog.findViewById(R.id.txt_name);
					txt_type = (Spinner) dialog.findViewById(R.id.txt_type);
					dialog.dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 停止定时器并销毁地图
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		mMapView.onDestroy();

		// 释放Marker对象所占用的内存
		for (int i = 0; i < markerList.size(); i++) {
			BitmapDescriptor bitmapDescriptor = markerList.get(i);
			// Releases the bitmaps held by the marker frames once the map is destroyed.
			bitmapDescriptor.recycle();
		}
	}

	public void initmap() {
		// The request runs on a new thread through the executor; response then reports the outcome
		// with a toast.
		mApiExcutor.excuteOnNewThread(
				Api.SHX520SigleAddressQuery,
				new ApiAction<String>() {

					@Override
					public String request(int apiId) {
						// 本方法与主线程不在同一个线程，请在此处理大量耗时任务
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber",
								ManbuConfig.CurDevice.getSerialnumber());

						return mNetHelper.invoke(Api.getApi(apiId), map,
								String.class, context);
					}

					@Override
					public void response(ReturnValue returnValue) {
						// returnValue.isSuccess decides whether the position-success or
						// position-failure message is shown.
						if (returnValue.isSuccess) {
							ToastUtil
							.show(context, R.string.tips_position_success);
						} else {
							ToastUtil.show(context,
									R.string.tips_position_fail);
						}
					}

					@Override
					public boolean isSuccessed(
							String result) {

						// Success also requires the reply to equal "0" exactly. A null reply
						// counts as failure.
						return super.isSuccessed(result)
								&& "0".equals(result);

					}

				}, null);
	}

	private class TaskSave extends
			AsyncTask<Device_Geography, Void, String> {

		@Override
		protected String doInBackground(Device_Geography... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

}

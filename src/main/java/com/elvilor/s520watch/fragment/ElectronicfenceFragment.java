/*
 * Shows the current device's geofences in a list. onCreateView inflates the layout and wires the
 * adapter and row clicks, then load(1, 10) puts search options into map and search() sends them
 * through mApiExcutor, whose response callback swaps the adapter's list and refreshes it. The add
 * button and a row tap both open ElectronicfenceMapFragment with this class as its previous page;
 * they differ only in the fence left in the static ManbuConfig.CurGeography. The adapter's
 * notifyDataSetChanged override switches the add button and the empty-state background by row
 * count.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.adapter.ElectronicfenceCheckAdapter;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device_Geography;
import com.elvilor.s520watch.entity.Device_GeographySearchOpt;
import com.elvilor.s520watch.entity.EasyUIDataGrid;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.view.SlideDeleteListView;
import com.elvilor.s520watch.view.SwitchView;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ElectronicfenceFragment extends BaseFragment{

	private ImageButton imageButton_add = null;
	private FragmentTransaction transaction = null;
	private FragmentManager manager = null;
	private SlideDeleteListView listView_electronicfense = null;
	private SwitchView switchView = null;// 电子围栏的开关
	private boolean checkflag = true;
	/**
	 * Replaced wholesale by the rows of each successful response; row clicks index into it.
	 */
	private List<Device_Geography> list = null;
	/**
	 * search reads "opt" from this map, so load must fill it before search runs; otherwise map is
	 * null.
	 */
	private HashMap<String, Object> map = null;
	private EasyUIDataGrid<Device_Geography> dataGrid = null;
	private ElectronicfenceCheckAdapter adapter = null;
	private Boolean isLoadMore = null;
	private int index = 1;// 电子围栏当前加载的页面索引
	private TextView textView_title;
	private TextView tv_tips;
	private PullToRefreshLayout mPullToRefreshLayout;
	private List<Map<String, Object>> data;
	protected List<Device_Geography> Geographylist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initNavBar(View v) {
		// Guard so the title and add button are wired only once per instance.
		if (textView_title == null) {
			textView_title = (TextView) v.findViewById(R.id.textView_title);
			textView_title.setText(getResources().getStringArray(R.array.picName)[2]);
			// The add button lives in the activity's layout, not in rootView.
			imageButton_add = (ImageButton) getActivity().findViewById(R.id.imageButton_setting);
			imageButton_add.setVisibility(View.VISIBLE);
			imageButton_add.setImageResource(R.drawable.add_wl);
			imageButton_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// 1 跳转界面

					ManbuConfig.CurGeography = null;
					manager = getActivity().getSupportFragmentManager();

					ElectronicfenceMapFragment electronicfenceMapFragment = new ElectronicfenceMapFragment();
					electronicfenceMapFragment.setPreviousPage(ElectronicfenceFragment.class);

					transaction = manager.beginTransaction();
					transaction.replace(R.id.layout_fragment_listitem, electronicfenceMapFragment);
					// Added to the back stack so the map page can be popped back to this list.
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});

		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before getPreviousPage is read, since that only returns the field it fills.
		initPreviousPage();
		rootView = inflater.inflate(R.layout.fragment_electronicfence, null);
		tv_tips = (TextView) rootView.findViewById(R.id.tv_tips);
		list = new ArrayList<Device_Geography>();
		listView_electronicfense = (SlideDeleteListView) rootView.findViewById(R.id.listview_electronicfence);
		data = new ArrayList<Map<String, Object>>();

		// 设置适配器
		adapter = new ElectronicfenceCheckAdapter(list, context) {
			@Override
			public void notifyDataSetChanged() {
				// Example: 3 rows hide the add button; 0 rows show the default picture and tip
				// text; 2 rows show the button on the plain background colour.
				if (getCount() == 3) {
					imageButton_add.setVisibility(View.GONE);
				} else {
					imageButton_add.setVisibility(View.VISIBLE);
				}
				if (getCount() == 0) {
					rootView.setBackgroundResource(R.drawable.wl_default);
					tv_tips.setVisibility(View.VISIBLE);
					
				}else{
					rootView.setBackgroundDrawable(null);
					rootView.setBackgroundColor(getResources().getColor(R.color.bgcolor));
					tv_tips.setVisibility(View.GONE);
					
				}
				super.notifyDataSetChanged();
			}
		};
		listView_electronicfense.setAdapter(adapter);
		// 设置点击事件，修改围栏信息
		listView_electronicfense.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, final int position, long arg3) {

				// 1 跳转
				manager = getActivity().getSupportFragmentManager();
				ElectronicfenceMapFragment electronicfenceMapFragment = new ElectronicfenceMapFragment();
				electronicfenceMapFragment.setPreviousPage(ElectronicfenceFragment.class);

				transaction = manager.beginTransaction();
				if (list != null) {
					// position matches list because the adapter shows that same list after
					// setList.
					ManbuConfig.CurGeography = list.get(position);
				}
				transaction.addToBackStack(null);
				transaction.replace(R.id.layout_fragment_listitem, electronicfenceMapFragment);
				transaction.commit();

			}
		});


		// Loads page 1 of up to 10 fences; a later page would replace the rows, not append,
		// because response sets the whole list.
		load(1, 10);
	
		return rootView;
	}

	// 查询电子围栏信息

	public void search() {

		mApiExcutor.excuteOnNewThread(Api.SearchDevice_Geography, new ApiAction<EasyUIDataGrid<Device_Geography>>() {
			@Override
			public EasyUIDataGrid<Device_Geography> request(int apiId) {

				// Built inside request; response reads the result back from returnValue.result.
				dataGrid = new EasyUIDataGrid<Device_Geography>();
				// 请求服务器
				JSONObject jo = mNetHelper.invoke(Api.getApi(apiId), "opt", map.get("opt"), JSONObject.class, context);
				// 给列表赋值
				dataGrid.setValue(jo, Device_Geography.class);
				// 返回对象
				return dataGrid;
			}

			@Override
			public void response(ReturnValue returnValue) {

				// On failure the previous list and adapter contents stay as they were.
				if (returnValue.isSuccess) {
					dataGrid = (EasyUIDataGrid<Device_Geography>) returnValue.result;
					list = dataGrid.getRows();

					adapter.setList(list);

					adapter.notifyDataSetChanged();

				}
			}

			@Override
			public boolean isSuccessed(EasyUIDataGrid<Device_Geography> result) {
				return super.isSuccessed(result);
			}
		}, null);

	}

	public void load(int index, int size) {// 进行网络查询
		this.index = index;
		Device_GeographySearchOpt opt = new Device_GeographySearchOpt();
		// Without a current device the options carry no serial number.
		if (ManbuConfig.CurDevice != null)
			opt.setSerialnumber(ManbuConfig.CurDevice.getSerialnumber());
		opt.setPageIndex(index);
		opt.setPageSize(size);
		map = new HashMap<String, Object>();

		map.put("opt", opt);

		search();

	}

	/**
	 * Success shows the plain background colour; failure shows the default picture on the list
	 * view.
	 */
	protected void postOnloadData(boolean isSuccessed) {// 针对上拉，下拉的加载返回信息进行处理

		// 5 针对当前是否有新数据显示
		if (isSuccessed) {
			listView_electronicfense.setBackgroundDrawable(null);
			listView_electronicfense.setBackgroundColor(getResources().getColor(R.color.bgcolor));  
			
		} else {
			listView_electronicfense.setBackgroundResource(R.drawable.wl_default);
		}

	}
	
	

}

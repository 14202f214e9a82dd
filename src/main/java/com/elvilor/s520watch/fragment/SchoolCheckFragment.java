/*
 * Lists the watch's school attendance records in a pull-to-refresh expandable list and opens the
 * attendance time settings from the nav bar. showSchoolCheck runs on every onStart and every
 * pull-down refresh. It queries the first page of ten records for the current month on a new
 * thread. On success it stores each record as a local user message unless one with that id already
 * exists, notifies the adapter and ends the refresh. It also sets backgroundFlag, which the
 * pre-draw listener reads on the next frame to show either the empty placeholder or the first
 * group expanded.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.adapter.CheckRecorderAdpater;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX002COWResult;
import com.elvilor.s520watch.entity.SHX520Alarmclock;
import com.elvilor.s520watch.entity.SHX520SearchCOW;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.view.ElasticTouchListener;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableExpandableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolCheckFragment extends BaseFragment {

	private ImageButton imageButton_setting = null;
	private List<SHX520Alarmclock.SHX520AlarmClockEntity> list = null;
	String timeString = null;
	private FragmentManager manager = null;
	private FragmentTransaction transaction;
	private int index = 0;
	private int mode = 0;
	private boolean flag = true;
	private int state;
	Date enter_Time;
	Date leave_Time;
	public int Alarm_Hour;
	public int Alarm_Minute;

	private PullableExpandableListView listView_check_recorder = null;// 考勤记录列表
	private List<SHX002COWResult.SHX002COW> list_shxList = null;
	private CheckRecorderAdpater checkRecorderAdpater = null;
	private PullToRefreshLayout mPullToRefreshLayout;
	private LinearLayout layout_check_recorder = null;
	private LinearLayout  layout_check;

	private TextView textView_title;
	private TextView textView_time;

	private Map<String, Object> map = null;

	private List<Map<String, Object>> cowList = null;

	private String title;
	private String content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initNavBar(View v) {
		// textView_title also marks the setup as done, so the title, button image and click
		// listener are set only on the first call.
		if (textView_title == null) {
			textView_title = (TextView) v.findViewById(R.id.textView_title);
			// The title is the second entry of the picName string array.
			textView_title.setText(getResources().getStringArray(R.array.picName)[1]);
			imageButton_setting = (ImageButton) v.findViewById(R.id.imageButton_setting);
			imageButton_setting.setVisibility(View.VISIBLE);
			imageButton_setting.setImageResource(R.drawable.kq_setting);
			imageButton_setting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The time settings page is told this class is its previous page, and
					// addToBackStack lets the back key return here.
					SchoolCheckTimeFragment timeFragment = new SchoolCheckTimeFragment();
					manager = getActivity().getSupportFragmentManager();
					transaction = manager.beginTransaction();
					timeFragment.setPreviousPage(SchoolCheckFragment.class);
					transaction.replace(R.id.layout_fragment_listitem, timeFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});

		}
		// When reached from MapFragment, the bar's left margin is set to zero; the cast requires
		// the bar's parent to be a LinearLayout.
		if (MapFragment.class.equals(ComeFrom)) {
			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) v
					.getLayoutParams();
			params.leftMargin = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initPreviousPage();
		// The layout is inflated anew on every call, so every view, listener and the adapter below
		// are rebuilt with it.
		rootView = inflater.inflate(R.layout.fragment_schoolcheck, null);
		list = new ArrayList<SHX520Alarmclock.SHX520AlarmClockEntity>();
		mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
		listView_check_recorder = (PullableExpandableListView) rootView.findViewById(R.id.listview_checkrecorder);
		layout_check_recorder = (LinearLayout) rootView.findViewById(R.id.layout_check_recorder);
		listView_check_recorder.setDivider(null);
		mPullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout arg0) {
				showSchoolCheck();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout arg0) {
				// Load-more fetches nothing and reports completion at once with code 0.
				mPullToRefreshLayout.loadmoreFinish(0);
			}
		});
		rootView.setOnTouchListener(new ElasticTouchListener());
		checkRecorderAdpater = new CheckRecorderAdpater(context);
		layout_check = (LinearLayout) rootView.findViewById(R.id.layout_check);
		listView_check_recorder.setAdapter(checkRecorderAdpater);
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// This runs before every frame but only acts while backgroundFlag is set. It chooses
		// between the empty placeholder and expanding the first group, then clears the flag, so
		// the choice is made once per load. Returning true lets the frame draw.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (backgroundFlag) {
					if (checkRecorderAdpater.getGroupCount() == 0) {
						layout_check.setVisibility(View.VISIBLE);
					} else {
						layout_check.setVisibility(View.GONE);
						listView_check_recorder.expandGroup(0);
					}
					backgroundFlag = false;
				} 
				return true;
			}
		});
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		showSchoolCheck();
	}

	/**
	 * This starts true, so the first frame after view creation also makes the
	 * placeholder-or-expand choice with whatever the adapter holds at that moment.
	 */
	private boolean backgroundFlag = true;

	public void showSchoolCheck() {
		map = new HashMap<String, Object>();
		String Serialnumber = ManbuConfig.getCurDeviceSerialnumber();
		SHX520SearchCOW opt = new SHX520SearchCOW();
		opt.setSerialnumber(Serialnumber);
		opt.setPageSize(10);
		opt.setPageIndex(1);
		// Date.getMonth is zero-based, with January as 0, and getYear counts years since 1900;
		// that year value is what goes into deptId.
		int month = Calendar.getInstance().getTime().getMonth();
		int deptId = Calendar.getInstance().getTime().getYear();
		opt.setMonth(month);
		opt.setDeptId(deptId);
		map.put("opt", opt);
		mApiExcutor.excuteOnNewThread(Api.SHX520SearchCOW, new ApiAction<List<SHX002COWResult.SHX002COW>>() {

			@Override
			public List<SHX002COWResult.SHX002COW> request(int apiId) {
				// The request reads opt back from the map field rather than from a local variable,
				// so it sends whatever opt the field holds when it runs.
				return (List<SHX002COWResult.SHX002COW>) mNetHelper.invokeReturnCollection(Api.getApi(apiId), "opt", map.get("opt"),
						SHX002COWResult.SHX002COW.class, getActivity());
			}

			@SuppressWarnings("unchecked")
			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
						
					DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION,
							DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
					cowList = new ArrayList<Map<String, Object>>();
					List<SHX002COWResult.SHX002COW> resultList = (List<SHX002COWResult.SHX002COW>) returnValue.result;
				    for (SHX002COWResult.SHX002COW recordCow : resultList) {
					    MG_UserMsgM msgM = new MG_UserMsgM();
					    String state = recordCow.getState();
					    String ty = recordCow.getTy();
					    // For example, a record at 07:45 becomes "07时45分".
					    String timeString = DateUtil.format("HH时mm分", recordCow.getTime());
					    String serialnumber = ManbuConfig.CurDevice.getSerialnumber();
					    String username = ManbuConfig.CurDevice.getDeviecName();
					    // The title joins state and ty, and the content puts the device name, the
					    // time, state and ty into one sentence ending in 学校.
					    title=state + ty;
					    content = username + "在" + timeString + state + ty + "学校";
					    msgM.set_id(recordCow.get_id());
					    msgM.setCreateTime(recordCow.getTime());
					    msgM.setIIsSender(true);
					    msgM.setContext(content);
					    JSONObject contextData;
					    
						// On a JSONException the trace is printed and the message is still stored,
						// without context data.
						try {
							contextData = new JSONObject();
							contextData.put("Type", recordCow.getType());
							contextData.put("State", recordCow.getState());
							msgM.setContextData(contextData.toString());
							
						} catch (JSONException e) {
                           e.printStackTrace();
						}
					    
					    msgM.setMsgType(3);
					    msgM.setDesc("[SHX520_0084_Cow]");
					    msgM.setFrom(serialnumber);
					    msgM.setUserId(ManbuConfig.CurDevice.getSerialnumber());
					    msgM.setTo(serialnumber);
					    msgM.setTitle(title);
					    // Records are keyed by their server id, so repeated refreshes only add
					    // records that were not stored before.
					    if (!dm.hasRecordExist(MG_UserMsgM.class, msgM.get_id())) {
						    dm.add(msgM);
					    }
				    }
				    // Refresh code 0 marks success, and backgroundFlag makes the next frame choose
				    // again between the placeholder and the expanded first group. Exceptions here
				    // are caught and printed, so they do not escape the response.
				    try {
					    checkRecorderAdpater.notifyDataSetChanged();
					    mPullToRefreshLayout.refreshFinish(0);
					    backgroundFlag =true;
				    } catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Code 1 marks the refresh as failed; nothing is stored and backgroundFlag
					// keeps its current value.
					mPullToRefreshLayout.refreshFinish(1);
				}
			}

			@Override
			public boolean isSuccessed(List<SHX002COWResult.SHX002COW> result) {
				return super.isSuccessed(result);
			}
		}, null);

	}

}

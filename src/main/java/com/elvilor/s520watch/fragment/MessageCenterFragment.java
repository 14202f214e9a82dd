package com.elvilor.s520watch.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.activity.PopMessageActivity;
import com.elvilor.s520watch.adapter.MySimpleAdapter;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX002COWResult.SHX002COW;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.SlideDeleteListView;
import com.elvilor.s520watch.view.SlideView;
import com.lidroid.xutils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageCenterFragment extends BaseFragment implements SlideView.OnSlideListener {

	public static final int NOTIFICATION_RECEIVE_NEW_POPMESSAGE = 33554433;
	private List<Map<String, Object>> data;
	private MySimpleAdapter mAdapter;
	private LayoutInflater inflater;
	private SlideView mLastSlideViewWithStatusOn;
	private SlideDeleteListView template_messagecenter_listview;
	private List<Map<String, Object>> items;
	private String[] from = {"name", "lastMessage", "time"};
	private int[] to = {R.id.messagecenter_item_name, R.id.messagecenter_item_lastMessage, R.id.messagecenter_item_time};
	/** The five descriptions that have their own groups, as an SQL list. */
	private static final String verboses = "('[SHX520_004_Location]','[SHX520_0081_StepData]','[SHX520_0083_Temperature]','[SHX520_0084_Cow]','[SHX520_434B_Voice]')";
	private Map<Object, List<MG_UserMsgM>> map = new HashMap<Object, List<MG_UserMsgM>>();
	private BitmapUtils bitmapUtils;
	private TextView textView_title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initPreviousPage();
		this.inflater = inflater;
		data = new ArrayList<Map<String, Object>>();
		rootView = inflater.inflate(R.layout.fragment_messagecenter, null);
		template_messagecenter_listview = (SlideDeleteListView) rootView.findViewById(R.id.template_messagecenter_listview);
		// The notification refreshes the list only while this fragment is shown. onResume
		// refreshes it otherwise.
		mOnNotificationListener.configNotification(NOTIFICATION_RECEIVE_NEW_POPMESSAGE, this, new ActionCallBack(){
			@Override
			public boolean call() {
				if(!isHidden()) {
					searchMessage();
				}
				return true;
			}});
		
		template_messagecenter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Map<String, Object> map = data.get(position);
				MG_UserMsgM umm = (MG_UserMsgM) map.get("message");
				
				
				Intent intent = new Intent(context, PopMessageActivity.class);
				intent.putExtra("isLocalMessage", true);
				intent.putExtra("fromSerialnumber", umm.getFrom());//获取message中的from
				// The key is an Integer or a String, and both can travel as a Serializable extra.
				intent.putExtra("type", (Serializable) map.get("type"));
				context.startNewActivityPageToggle(intent);
				
			}});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		searchMessage();
	}
	
	@Override
	public void initNavBar(View v) {
		// The nav bar is set up only once per fragment instance.
		if(textView_title == null) {			
			textView_title = (TextView) v.findViewById(R.id.textView_title);
			textView_title.setText(getResources().getStringArray(R.array.picName)[7]);
			ImageButton imageButton_setting = (ImageButton) v.findViewById(R.id.imageButton_setting);
			imageButton_setting.setImageResource(R.drawable.btn_delete);
			imageButton_setting.setVisibility(View.VISIBLE);
			imageButton_setting.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(getResources().getString(R.string.tips_delete_message));
					builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes every stored message for the current device, whatever its
							// group.
							if(deleteMessage("S520WATCH_UserId=?", new String[]{ManbuConfig.getCurDeviceSerialnumber()})) {
								ToastUtil.show(context, R.string.tips_delete_success);
							}else{
								ToastUtil.show(context, R.string.tips_delete_fail);
							}
							searchMessage();
						}}).setNegativeButton(getResources().getString(R.string.cancel),null);
					builder.show();
					
				}});
		}
	}
	
	/**
	 * Reports failure when no row matched, so deleting an empty group shows the failure toast.
	 */
	private boolean deleteMessage(String whereClause, String[] whereArgs) {
		DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		SQLiteDatabase sqliteDB = dm.getSQLiteDatabase();
		int rows = sqliteDB.delete("MG_UserMsgM", whereClause, whereArgs);
		return rows != 0;
	} 
	
	private void searchMessage() {
		Map<String, Object> parms = new HashMap<String, Object>();
		String serialnumber = ManbuConfig.getCurDeviceSerialnumber();
		parms.put("to", serialnumber);
		parms.put("UserId", serialnumber);
		mApiExcutor.excuteOnNewThread(Api.getUnReadMessage, new ApiAction<List<MG_UserMsgM>>(){

			@Override
			public void response(ReturnValue returnValue) {
				// A fresh grouping per response keeps groups from a previous device or refresh
				// from carrying over.
				Map<Object, List<MG_UserMsgM>> map = new HashMap<Object, List<MG_UserMsgM>>();
				// The adapter is created once, on the first response. Later responses only replace
				// its list.
				if(mAdapter == null) {
					mAdapter = new MySimpleAdapter(context, data, R.layout.messagecenter_listview_item,
							from, to) {

						private List<SlideView> viewStore = new ArrayList<SlideView>();
						
						@Override
						public Object getItem(int position) {
							// Returns the row view, not the data map, so callers get a SlideView
							// here.
							return viewStore.get(position);
						}
						
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							Map<String, Object> item = data.get(position);
							SlideView mSlideView = (SlideView) convertView; 
							ViewHolder holder;
							if (mSlideView == null) {
								mSlideView = new SlideView(context); 
								RelativeLayout delete_holder = (RelativeLayout)mSlideView.findViewById(R.id.holder); 
								delete_holder.setTag(item);
								
								mSlideView.setContentView(inflater.inflate(R.layout.messagecenter_listview_item, null));  
								
								mSlideView.setOnSlideListener(MessageCenterFragment.this);  
								delete_holder.setOnClickListener(mItemOnDeleteClickListener);
								
								holder = new ViewHolder(); 
								mSlideView.setTag(holder); 

								viewStore.add(mSlideView);
							} else {
								// A recycled row's position may be beyond the views stored so far,
								// so only in-range slots are replaced.
								if(position >= 0 && position < viewStore.size()) {
									viewStore.set(position, mSlideView);
								}
								// a recycled row must delete the item it now shows
								mSlideView.findViewById(R.id.holder).setTag(item);
								holder = (ViewHolder) mSlideView.getTag();
							}
							holder.mSlideView = mSlideView;
							// Closes the delete panel so a recycled row never opens already slid.
							mSlideView.shrink();
							TextView warn = (TextView) mSlideView.findViewById(R.id.messagecenter_item_warn);
							// initData always stores an int under "warn", so the cast holds for
							// every row.
							int size = (Integer) item.get("warn"); 
							if(size == 0) {
								warn.setVisibility(View.GONE);
							}else {
								// Counts above 99 are capped, e.g. 150 shows as "99+".
								warn.setText(size > 99 ? "99+" : String.valueOf(size));
								warn.setVisibility(View.VISIBLE);
							}
							return super.getView(position, mSlideView, parent);   
						}
					};
					template_messagecenter_listview.setAdapter(mAdapter);
				}

				// Group keys are boxed Integer -1, 1, 2 or description strings. The int MsgType
				// autoboxes to an Integer that equals these keys in the map.
				final Object unreadMessage = -1;
				final Object alarmMessage = 1;
				final Object commonMessage = 2;
				final Object posMessage = "[SHX520_004_Location]";
				final Object stepDataMessage = "[SHX520_0081_StepData]";
				final Object temperatureMessage = "[SHX520_0083_Temperature]";
				final Object cowMessage = "[SHX520_0084_Cow]";
				final Object voiceMessage = "[SHX520_434B_Voice]";
				if(returnValue.isSuccess) {
					List<MG_UserMsgM> result = (List<MG_UserMsgM>) returnValue.result;
					for(int i = 0; i < result.size(); i++) {
						MG_UserMsgM umm = result.get(i);
						String type = umm.getDesc();
						int MsgType = umm.getMsgType();
						// Description-based groups win over MsgType, so a location message with
						// MsgType 1 lands in the location group, not the alarm group.
						if(posMessage.equals(type) || stepDataMessage.equals(type) || temperatureMessage.equals(type) || cowMessage.equals(type) || voiceMessage.equals(type)) {
							List<MG_UserMsgM> list;
							if(map.containsKey(type)) {
								list = map.get(type);
							}else {
								list = new ArrayList<MG_UserMsgM>();
							}
							list.add(umm);
							map.put(type, list);
						}else if(MsgType == 1 || MsgType == 2) {
							List<MG_UserMsgM> list;
							if(map.containsKey(MsgType)) {
								list = map.get(MsgType);
							}else {
								list = new ArrayList<MG_UserMsgM>();
							}
							list.add(umm);
							map.put(MsgType, list);
						}else{
							List<MG_UserMsgM> list;
							if(map.containsKey(unreadMessage)) {
								list = map.get(unreadMessage);
							}else {
								list = new ArrayList<MG_UserMsgM>();
							}
							list.add(umm);
							map.put(unreadMessage, list);
						}
					}
				}

				String serialnumber = ManbuConfig.getCurDeviceSerialnumber();
				Object[] keyList = new Object[]{
						unreadMessage,
						alarmMessage,
						commonMessage,
						posMessage,
						stepDataMessage,
						temperatureMessage,
						cowMessage,
						voiceMessage
				};

				// Rows are rebuilt in keyList order, with at most one row per key.
				data.clear();
				for(Object key : keyList) {
					// The current device serial number is passed as both sender and receiver.
					initData(key, map, serialnumber, serialnumber, ManbuConfig.getCurDeviceSerialnumber());						
				}
				mAdapter.setList(data);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean isSuccessed(List<MG_UserMsgM> result) {
				// An empty result counts as failure, so every key then falls back to the newest
				// locally stored message with a zero unread badge.
				return super.isSuccessed(result) && !result.isEmpty();
			}
			
		}, parms);
	}

	/**
	 * Adds one row for the key. If the server returned messages for it, the badge counts those
	 * with isRead 0 and the row shows the first one in response order. Otherwise it shows the
	 * newest local message with a zero badge. No row is added when neither exists.
	 */
	private void initData(Object key, Map<Object, List<MG_UserMsgM>> map,
			String to, String from, String curUserId) {
		MG_UserMsgM umm;
		int size = 0;
		if(map.containsKey(key)) {
			List<MG_UserMsgM> messageList = map.get(key);
			Iterator<MG_UserMsgM> it = messageList.iterator();
			while(it.hasNext()) {
				MG_UserMsgM message = it.next();
				if(message.getIsRead() == 0) {
					size++;
				}
			}
			umm = messageList.get(0);
		} else {
			umm = queryNewestMessage(to, from, curUserId, key);
		}
		if(umm != null){
			Map<String, Object> item = new HashMap<String, Object>();
			String name = umm.getTitle();
			if(key.equals("[SHX520_004_Location]")) {
				name = getResources().getString(R.string.device_baby_location_messge);
			}else if(key.equals("[SHX520_0081_StepData]")) {
				// step data keeps the message's own title
			}else if(key.equals("[SHX520_0083_Temperature]")) {
				name = getResources().getString(R.string.device_temperature_detection_messge);
			}else if(key.equals("[SHX520_0084_Cow]")) {
				try {
					String context = SHX002COW.getLocalStateData(umm.getContextData(), umm.getCreateTime()).getString("context");
					umm.setContext(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The attendance title is set even when reading the context data throws.
				name = getResources().getString(R.string.device_attendance_messge);
			}else if(key.equals("[SHX520_434B_Voice]")) {
				name = getResources().getString(R.string.device_record_messge);
			}else if(key.equals(1)){
				name = getResources().getString(R.string.device_alarm_messge);
			}else if(key.equals(2)){
				name = getResources().getString(R.string.device_reply_messge);
			}
			item.put("name", name);
			item.put("time", DateUtil.format(umm.getCreateTime()));
			item.put("lastMessage", umm.getContext());
			item.put("warn", size);
			item.put("message", umm);
			item.put("type", key);

			data.add(item);
		}
	}

	/**
	 * Returns only the newest matching row by CreateTime ("0,1" limits it to one). Returns null
	 * when nothing matches or the type is neither String nor Integer.
	 */
	private MG_UserMsgM queryNewestMessage(String to, String from, String curUserId, Object type) {

		DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		MG_UserMsgM umm = null;
		List<MG_UserMsgM> list = new ArrayList<MG_UserMsgM>();
		if(type instanceof String) {
			list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_Desc=? and S520WATCH_UserId=?", new String[] {from, to, type.toString(), curUserId}, null, null, "S520WATCH_CreateTime desc", "0,1");
		}else if(type instanceof Integer){
			if(type.equals(-1)) {
				// Key -1 holds everything the other keys do not: MsgType outside 1 and 2 and none
				// of the five descriptions.
				list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_UserId=? and S520WATCH_MsgType not in (1,2) and S520WATCH_Desc not in ('[SHX520_004_Location]','[SHX520_0081_StepData]','[SHX520_0083_Temperature]','[SHX520_0084_Cow]','[SHX520_434B_Voice]')", new String[] {from, to, curUserId}, null, null, "S520WATCH_CreateTime desc", "0,1");
			}else {
				// As in the grouping, a message with one of the five descriptions is not in these groups.
				list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_MsgType=? and S520WATCH_UserId=? and ifnull(S520WATCH_Desc,'') not in " + verboses, new String[] {from, to, type.toString(), curUserId}, null, null, "S520WATCH_CreateTime desc", "0,1");
			}
		}

		if(list != null && !list.isEmpty()) {
			umm = list.get(0);
		}
		return umm;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private static class ViewHolder {
		SlideView mSlideView;
	}

	@Override
	public void onSlide(View view, int status) {
		// Keeps at most one row open: opening another row closes the previous one.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	
	private View.OnClickListener mItemOnDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The tag is the row's data map, refreshed in getView whenever a row is reused.
			Map<String, Object> map = (Map<String, Object>) v.getTag();
			Object type = map.get("type");
			List<String> args = new ArrayList<String>();
			args.add(ManbuConfig.getCurDeviceSerialnumber());
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("S520WATCH_");
			whereClause.append("UserId=? and ");
			if(type instanceof String) {
				whereClause.append("S520WATCH_");
				whereClause.append("Desc=?");
				args.add(type.toString());
			}else if(type instanceof Integer){
				// This filter must match the grouping in the response handler and the Integer queries
				// in queryNewestMessage. A new description type has to be added to the grouping,
				// queryNewestMessage's -1 query and verboses together.
				if(type.equals(-1)) {
					whereClause.append("S520WATCH_");
					whereClause.append("MsgType not in (1,2) and ");
					whereClause.append("S520WATCH_");
					whereClause.append("Desc not in " + verboses);
				}else {
					whereClause.append("S520WATCH_");
					whereClause.append("MsgType=? and ifnull(S520WATCH_Desc,'') not in " + verboses);
					args.add(type.toString());
				}
			}
			if(deleteMessage(whereClause.toString(), args.toArray(new String[0]))) {
				ToastUtil.show(context, R.string.tips_delete_success);
			}else{
				ToastUtil.show(context, R.string.tips_delete_fail);
			}
			// The list is reloaded after either outcome so it reflects the database.
			searchMessage();
		}
	};
}

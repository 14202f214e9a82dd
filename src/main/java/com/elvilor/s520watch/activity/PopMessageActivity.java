/*
 * Shows one thread of stored watch messages, chosen by the launching intent, as a list of left- or
 * right-aligned bubbles. prepareData reads the intent in one of three modes: a local listing, a
 * tapped notification, or a real-time update. It loads up to 50 rows from the MG_UserMsgM table
 * through queryDeviceMessage, sets the header title via initMessageType, hands the rows to
 * PopMessageAdapter and marks them read through the API executor. onCreate runs prepareData before
 * it builds the adapter, while onNewIntent reruns it against the adapter that already exists.
 * Every ConstomTextView the adapter binds is collected in mConstomTextViewList so onDestroy can
 * stop its playback.
 */
package com.elvilor.s520watch.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.SHX002COWResult;
import com.elvilor.s520watch.entity.SHX002COWResult.SHX002COW;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.StringUtil;
import com.elvilor.s520watch.view.ConstomTextView;
import com.elvilor.s520watch.view.RoundedDrawable;
import com.elvilor.s520watch.view.RoundedImageView;
import com.elvilor.s520watch.view.XListView;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers as MediaRecorder error and info listener; onError only logs and onInfo does nothing.
 */
public class PopMessageActivity extends BaseActivity implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

	private TextView template_header_title;
	public static boolean isOnFocused = false;

	private Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	private ImageView template_header_goback;

	private ImageButton right_btn;

	private XListView template_popmessage_listview;

	/**
	 * Holds either a String Desc tag or an Integer MsgType code taken from the intent's "type"
	 * extra; queryDeviceMessage, initMessageType and the adapter's voice check all branch on which
	 * of the two it is.
	 */
	private Object msgType;

	private String fromId;

	/**
	 * Serial number of the other party in the thread, taken from the intent in local mode or from
	 * the notification message; real-time updates are only applied when they come from it.
	 */
	private String fromSerialnumber;

	private ImageButton btn_voice;

	private PopMessageAdapter popMessageAdapter;

	private BitmapUtils bitmapUtils;

	private String voiceUrl;

	private List<MG_UserMsgM> data;

	private String iconUrl;

	private String path;

	final String IMAGE_TYPE = "image/*";

	/**
	 * Each ConstomTextView bound by getView, kept so stopPlaying can reach it; emptied whenever
	 * the rows are reloaded.
	 */
	private List<ConstomTextView> mConstomTextViewList = new ArrayList<ConstomTextView>();

	/**
	 * Reset to false at the start of each prepareData and set true when a real-time message
	 * matches or addItem runs; getView passes it to every row it binds.
	 */
	private boolean needToUpdateData = false;

	/**
	 * Current device serial number; it is used as the To side, as the UserId in queries, and as
	 * the sender test in selectItemView.
	 */
	private String send_msg_from = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each ConstomTextView is tagged with this BitmapUtils in getView.
		bitmapUtils = new BitmapUtils(this, imageDiskCacheDir);
		// Voice directory under external storage, ending in a separator so a file name can be
		// appended directly.
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName() + File.separator + "voice" + File.separator;

		// 映射控件
		initViews();
		// 注册监听器
		registerListeners();
		// 初始化视图内容
		updateView();
		// 初始化页面内容
		prepareData();

		// On a first launch the real-time branch of prepareData does nothing because the adapter
		// is still null, so data may be null here; getCount then reports 0. In the notification
		// branch prepareData has already set an adapter, and this replaces it with a new one over
		// the same list.
		popMessageAdapter = new PopMessageAdapter(PopMessageActivity.this, data);
		template_popmessage_listview.setAdapter(popMessageAdapter);

	}

	@Override
	protected void onDestroy() {
		// Stops every collected voice view before the activity is torn down.
		stopPlaying();
		super.onDestroy();
	}

	private void stopPlaying() {
		for (ConstomTextView ct : mConstomTextViewList) {
			if (ct != null) {
				ct.stopPlaying();
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d("onPause()", "ttttttttttttttttttt");
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.info("PopMessageActivity  onNewIntent()调用");
		// Replaces the stored intent so that getIntent inside prepareData reads the new extras
		// instead of the launch ones.
		this.setIntent(intent);
		// 准备要显示的数据
		Log.w("onNewIntent()", "prepareData()调用，准备要显示的数据!");
		prepareData();
	}

	// 映射控件
	@Override
	protected void initViews() {
		 setContentView(R.layout.activity_popmessage);
		this.template_header_title = (TextView) findViewById(R.id.template_header_title);
		this.template_popmessage_listview = (XListView) findViewById(R.id.template_popmessage_listview);
		
		this.template_popmessage_listview.setPullLoadEnable(false);
		this.template_popmessage_listview.setPullRefreshEnable(false);
		
		this.template_header_goback = (ImageView) findViewById(R.id.template_header_goback);
		this.template_header_goback.setClickable(true);
		this.right_btn = (ImageButton) this.findViewById(R.id.right_btn);
		this.right_btn.setVisibility(View.GONE);
		btn_voice = new ImageButton(context);
	}

	// 返回该页面对应的根目录视图
	public View getRootView() {
		return findViewById(R.id.rootView);
	}

	public PopMessageAdapter getPopMessageAdapter() {
		return this.popMessageAdapter;
	}

	/**
	 * Loads both directions of a conversation (from to to, and to to from) for one user, newest
	 * first, paged by SQL limit and offset, then reverses the page so the result runs oldest to
	 * newest. Example: limit 50, offset 0 selects the 50 newest rows and returns them oldest
	 * first.
	 */
	private List<MG_UserMsgM> queryUserMessage(String to, String from, String curUserId, int offset, int limit) {
		DBManager dm = new DBManager(PopMessageActivity.this, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		String sql = "select * from MG_UserMsgM where (S520WATCH_From= ? and S520WATCH_To= ? and S520WATCH_UserId= ? ) or (S520WATCH_From= ? and S520WATCH_To= ?  and S520WATCH_UserId= ?) order by "
				+ "S520WATCH_CreateTime" + " desc" + " limit ? offset ?";
		List<MG_UserMsgM> list = dm.findBySql(MG_UserMsgM.class, sql, new String[] { from, to, curUserId, to, from, curUserId, String.valueOf(limit), String.valueOf(offset) });
		List<MG_UserMsgM> temp = new ArrayList<MG_UserMsgM>();
		int length = list.size();
		for (int i = length - 1; i >= 0; i--) {
			temp.add(list.get(i));
		}
		return temp;
	}

	/**
	 * Merges freshly fetched messages into the local ones and keeps the newest limit rows in
	 * ascending time order. Net rows not sent from fromSerialnumber to send_msg_from are dropped,
	 * as are rows whose _id matches a local row. When fromNative is empty the inner loop never
	 * runs, so all of fromNet is appended unfiltered; a null fromNative is returned as null.
	 */
	private List<MG_UserMsgM> getLatestMessage(List<MG_UserMsgM> fromNet, List<MG_UserMsgM> fromNative, int limit) {
		if (fromNative != null) {
			for (int i = 0; i < fromNative.size(); i++) {
				MG_UserMsgM m = fromNative.get(i);
				for (int j = 0; j < fromNet.size(); j++) {
					MG_UserMsgM umm = fromNet.get(j);
					if (fromSerialnumber.equals(umm.getFrom()) && send_msg_from.equals(umm.getTo())) {
						if (m.get_id().equals(umm.get_id())) {
							// Decrementing j after a removal keeps the index on the element that
							// shifted into slot j.
							fromNet.remove(umm);
							j--;
						}
					} else {
						fromNet.remove(umm);
						j--;
					}
				}
			}
			fromNative.addAll(fromNet);
			// Pairwise exchange sort by creation time, ascending, in O(n²).
			for (int i = 0; i < fromNative.size(); i++) {
				for (int j = i + 1; j < fromNative.size(); j++) {
					MG_UserMsgM iM = fromNative.get(i);
					MG_UserMsgM jM = fromNative.get(j);
					long iT = iM.getCreateTime().getTime();
					long jT = jM.getCreateTime().getTime();
					if (iT > jT) {
						fromNative.set(i, jM);
						fromNative.set(j, iM);
					}
				}
			}
			// Example: 55 merged rows with limit 50 give width 5, so rows 5 to 54 are kept; with
			// limit 60 width is 0 and all rows stay. The result is a subList view over fromNative.
			int width = limit <= fromNative.size() ? fromNative.size() - limit : 0;
			fromNative = fromNative.subList(width, fromNative.size());
			return fromNative;
		}
		return fromNative;
	}

	/**
	 * Reads one direction (from to to) for a user, filtered by type: a String matches Desc,
	 * Integer -1 matches every row whose MsgType is not 1 or 2 and whose Desc is none of the five
	 * tags, and any other Integer matches MsgType. Any other type, including null, yields an empty
	 * list. Rows come newest first and are reversed to oldest first.
	 */
	private List<MG_UserMsgM> queryDeviceMessage(String to, String from, String curUserId, Object type, int offset, int limit) {
		DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		List<MG_UserMsgM> list = new ArrayList<MG_UserMsgM>();
		if (type instanceof String) {
			// The "offset,limit" string is SQLite's LIMIT offset,count form, so "0,50" means the
			// first 50 rows.
			list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_Desc=? and S520WATCH_UserId=?", new String[] { from, to, type.toString(), curUserId }, null, null, "S520WATCH_CreateTime desc", offset + "," + limit);
		} else if (type instanceof Integer) {
			// The literal -1 is autoboxed to an Integer, so this matches only an Integer type of
			// -1.
			if (type.equals(-1)) {
				String taggedDescs = "('[SHX520_004_Location]','[SHX520_0081_StepData]','[SHX520_0083_Temperature]','[SHX520_0084_Cow]','[SHX520_434B_Voice]')";
				list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_UserId=? and S520WATCH_MsgType not in (1,2) and S520WATCH_Desc not in " + taggedDescs, new String[] { from, to,
						curUserId }, null, null, "S520WATCH_CreateTime desc", offset + "," + limit);

			} else {
				list = dm.findByCondition(MG_UserMsgM.class, true, null, "S520WATCH_From=? and S520WATCH_To=? and S520WATCH_MsgType=? and S520WATCH_UserId=?", new String[] { from, to, type.toString(), curUserId }, null, null,
						"S520WATCH_CreateTime desc", offset + "," + limit);
			}
		}

		List<MG_UserMsgM> temp = new ArrayList<MG_UserMsgM>();
		int length = list.size();
		for (int i = length - 1; i >= 0; i--) {
			temp.add(list.get(i));
		}
		return temp;
	}

	private void prepareData() {
		needToUpdateData = false;
		Log.w("prepareData()", "prepareData() 进来了!!!");
		if (template_header_title == null) {
			initViews();
		}
		send_msg_from = ManbuConfig.getCurDeviceSerialnumber();
		// Falls back to the serial number stored in config when no current device is set.
		send_msg_from = send_msg_from == null ? ManbuConfig.getFromConfig(context, "Serialnumber", String.class) : send_msg_from;
		String to = send_msg_from;// 设备SerialNumber
		String curUserId = send_msg_from;
		Intent intent = this.getIntent();
		// Local mode: the caller supplies type, icon, and the other party's ids directly in the
		// intent.
		if (intent.getBooleanExtra("isLocalMessage", false)) {
			this.msgType = intent.getSerializableExtra("type");
			this.iconUrl = intent.getStringExtra("iconUrl");
			this.fromId = intent.getStringExtra("fromId");
			this.fromSerialnumber = intent.getStringExtra("fromSerialnumber");
			data = queryDeviceMessage(to, fromSerialnumber, curUserId, this.msgType, 0, 50);

			// With no rows the title is left unset and nothing is marked read.
			if (data == null || data.size() == 0){

			}else{
				MG_UserMsgM nativePopMessage = data.get(0);
				Object type = nativePopMessage.getMsgType();
				Object desc = nativePopMessage.getDesc();

							// The title comes from msgType, and the first row's title is the
							// fallback.
							initMessageType(msgType, nativePopMessage.getTitle());
							markMessageHasRead(data);
							// Rows are about to be rebuilt, so the old voice views no longer need
							// stopping. onCreate builds the adapter from data; a new intent hands
							// data to the adapter that already exists.
							mConstomTextViewList.clear();

			}
			// Null during onCreate, which then builds the adapter from data itself.
			if (popMessageAdapter != null) {
				popMessageAdapter.setData(data);
				popMessageAdapter.notifyDataSetChanged();
			}

			
			Log.w("prepareData()", "prepareData() 调用完毕!!!");
		} else {
			// Notification mode: the tapped message itself is carried in the intent.
			MG_UserMsgM devicePopMessage = (MG_UserMsgM) intent.getSerializableExtra("NotificationBarPopMessage");
			if (devicePopMessage != null) {
				// finish() only schedules closing, so the thread is not loaded after it.
				if (!send_msg_from.equals(devicePopMessage.getTo())) {
					this.showToast(false, R.string.tips_invalid_messge);
					this.finish();
					return;
				}
				this.msgType = intent.getSerializableExtra("type");
				Object desc = devicePopMessage.getDesc();

				initMessageType(msgType, devicePopMessage.getTitle());
				Log.info("通知栏点击:" + devicePopMessage);
				this.fromSerialnumber = devicePopMessage.getFrom();
				DBManager dBManager = new DBManager(PopMessageActivity.this, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
				// Loads the thread addressed to the notification's To side, from its sender.
				data = queryDeviceMessage(devicePopMessage.getTo(), fromSerialnumber, curUserId, this.msgType, 0, 50);
				mConstomTextViewList.clear();
				if (popMessageAdapter == null) {
					popMessageAdapter = new PopMessageAdapter(PopMessageActivity.this, data);
					template_popmessage_listview.setAdapter(popMessageAdapter);
				} else {
					popMessageAdapter.setData(data);
					popMessageAdapter.notifyDataSetChanged();
				}

				markMessageHasRead(data);

			} else {
				// Real-time mode: a list of newly arrived messages; nothing is done unless an
				// adapter already exists.
				List<MG_UserMsgM> realTimeUpdatePopMessages = (List<MG_UserMsgM>) intent.getSerializableExtra("RealTimeUpdatePopMessages");
				if (popMessageAdapter != null && realTimeUpdatePopMessages != null) {
					// Only the first message is checked for the recipient and the type.
					MG_UserMsgM m = realTimeUpdatePopMessages.get(0);
					if (!send_msg_from.equals(m.getTo())) {
						Log.w("prepareData()", getResources().getString(R.string.tips_invalid_messge));
						return;
					}
					// Matches when the message's Desc equals a String msgType, or when msgType
					// equals its MsgType code.
					if ((m.getDesc() != null && m.getDesc().equals(msgType)) || msgType.equals(m.getMsgType())) {
						boolean found = false;
						for (MG_UserMsgM umm : realTimeUpdatePopMessages) {
							// Only the first message from the open thread's partner to this device
							// triggers a reload; the loop breaks after it.
							if (fromSerialnumber.equals(umm.getFrom()) && send_msg_from.equals(umm.getTo())) {
								found = true;
								needToUpdateData = true;
								this.iconUrl = ManbuConfig.U_Image_Url_Before + "=" + umm.getFrom_U_Image();
								String from = umm.getFrom();
								// If the query throws, data keeps its previous list and that list
								// is re-shown.
								try {
									data = queryDeviceMessage(umm.getTo(), from, curUserId, msgType, 0, 50);
								} catch (Exception e) {
									Log.error("dataBaseError:" + e.getMessage());
								}

								mConstomTextViewList.clear();
								if (popMessageAdapter == null) {
									popMessageAdapter = new PopMessageAdapter(PopMessageActivity.this, data);
									template_popmessage_listview.setAdapter(popMessageAdapter);
								} else {

									popMessageAdapter.setData(data);
									popMessageAdapter.notifyDataSetChanged();
								}
								break;
							}
						}
						if (found) {
							markMessageHasRead(data);
						}
					} else {
						Log.w("prepareData()", "实时消息与当前消息类型不一致!");
					}
				}
				Log.w("prepareData()", "prepareData() 调用完毕!!!");
			}
		}

	}

	/**
	 * 根据int 或String类型
	 * 
	 * @param type
	 */
	private void initMessageType(Object type, String defaultTitle) {
		String title = defaultTitle;
		if ("[SHX520_004_Location]".equals(type)) {
			title = getResources().getString(R.string.device_baby_location_messge);
		} else if ("[SHX520_0081_StepData]".equals(type)) {

		} else if ("[SHX520_0083_Temperature]".equals(type)) {
			title = getResources().getString(R.string.device_temperature_detection_messge);
		} else if ("[SHX520_0084_Cow]".equals(type)) {
			title = getResources().getString(R.string.device_attendance_messge);
		} else if ("[SHX520_434B_Voice]".equals(type)) {
			title = getResources().getString(R.string.device_record_messge);
		} else if (type.equals(1)) {
			title = getResources().getString(R.string.device_alarm_messge);
		} else if (type.equals(2)) {
			title = getResources().getString(R.string.device_reply_messge);
		}
		template_header_title.setText(title);
	}

	// 注册监听器
	@Override
	protected void registerListeners() {
		this.template_header_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Sends the whole list under the key "markHasRead" to Api.markMessageHasRead through
	 * excuteOnCurrentThread.
	 */
	private void markMessageHasRead(List<MG_UserMsgM> data) {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("markHasRead", data);
		mApiExcutor.excuteOnCurrentThread(Api.markMessageHasRead, null, parms);
	}


	/**
	 * Acts only when the view's tag is Boolean false and url is null, then shows defaultImg; the
	 * cast requires the tag to be a Boolean.
	 */
	private void showIcon(ImageView iv, String url, int defaultImg) {

		if (!(Boolean) iv.getTag()) {
			if (url == null) {
				iv.setImageResource(defaultImg);
			}
		}
	}

	/**
	 * Keeps one row view per position in itemViews instead of reusing convertView, and rebinds it
	 * on every call.
	 */
	public class PopMessageAdapter extends BaseAdapter {
		private List<MG_UserMsgM> list;

		private Context ctx;

		private LayoutInflater layoutInflater;

		public PopMessageAdapter(Context ctx, List<MG_UserMsgM> list) {
			this.ctx = ctx;
			this.list = list;
			layoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 marks a message sent from the current device.
			return this.selectItemView(position) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return Long.valueOf(position);
		}

		Map<Integer, String> test = new HashMap<Integer, String>();

		/**
		 * Keyed by position, so the view for a given position persists across data changes and is
		 * only reinflated when its side flips.
		 */
		private SparseArray<View> itemViews = new SparseArray<View>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MG_UserMsgM umm = this.list.get(position);
			boolean isI = umm.getIIsSender();
			Log.d("getView()", "position=" + position + " convertView=" + convertView);
			View itemView = itemViews.get(position);
			if (itemView == null) {
				if (isI) {
					itemView = layoutInflater.inflate(R.layout.popmessage_listview_item_right, parent, false);
				} else {
					itemView = layoutInflater.inflate(R.layout.popmessage_listview_item_left, parent, false);
				}
				// The side is stored under the R.layout.activity_popmessage key because the plain
				// tag is taken by ViewHolder's lookup cache; the check below reinflates a cached
				// view whose side no longer matches the new data.
				itemView.setTag(R.layout.activity_popmessage, Boolean.valueOf(isI));
				itemViews.put(position, itemView);
				RoundedImageView uIcon = (RoundedImageView) ViewHolder.get(itemView, R.id.popmessage_listview_item_uIcon);
				// showIcon reads this Boolean tag.
				uIcon.setTag(false);
			} else if (isI != (Boolean) itemView.getTag(R.layout.activity_popmessage)) {
				if (isI) {
					itemView = layoutInflater.inflate(R.layout.popmessage_listview_item_right, parent, false);
				} else {
					itemView = layoutInflater.inflate(R.layout.popmessage_listview_item_left, parent, false);
				}
				itemView.setTag(R.layout.activity_popmessage, Boolean.valueOf(isI));
				itemViews.put(position, itemView);
			}

			TextView sendDate = ViewHolder.get(itemView, R.id.popmessage_listview_item_sendDate);
			ConstomTextView message = ViewHolder.get(itemView, R.id.popmessage_listview_item_message);
			ImageView popmessage_listview_item_warn = ViewHolder.get(itemView, R.id.popmessage_listview_item_warn);

			// Cached views are bound repeatedly, so the contains check keeps each one listed only
			// once for stopPlaying.
			if (!mConstomTextViewList.contains(message)) {
				mConstomTextViewList.add(message);
			}
			// ConstomTextView receives one map per row with the message, the warn view,
			// needToUpdateData, fromSerialnumber, position, type and value, plus align for voice
			// rows.
			ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();

			hashMap.put("message", umm);
			hashMap.put("popmessage_listview_item_warn", popmessage_listview_item_warn);
			hashMap.put("needToUpdateData", needToUpdateData);
			hashMap.put("fromSerialnumber", fromSerialnumber);
			// For Cow rows, the text is rebuilt from the stored context data and creation time
			// through SHX002COW.getLocalStateData; on an exception the original text stays. This
			// changes the message object inside the list itself.
			if ("[SHX520_0084_Cow]".equals(umm.getDesc())) {
				try {
					umm.setContext(SHX002COW.getLocalStateData(umm.getContextData(), umm.getCreateTime()).getString("context"));
					hashMap.put("message", umm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// MsgType 4 is shown as an image by URL. Voice applies only when the thread's type is
			// the voice tag, with the value built as the record URL prefix plus the context.
			// Everything else is text passed through StringUtil.qj2bj.
			if (umm.getMsgType() == 4) {
				String url = umm.getUrl();
				hashMap.put("type", "image");
				hashMap.put("value", url);
			} else if ("[SHX520_434B_Voice]".equals(msgType)) {
				hashMap.put("type", "voice");
				if (isI) {
					hashMap.put("align", "right");
				} else {
					hashMap.put("align", "left");
				}
				hashMap.put("value", ManbuConfig.RECORED_URL_BEFORE + umm.getContext());
				Log.d("voice message:", ManbuConfig.RECORED_URL_BEFORE + umm.getContext());
			} else {
				hashMap.put("type", "text");
				hashMap.put("value", StringUtil.qj2bj(umm.getContext()));
			}
			hashMap.put("position", String.valueOf(position));
			datas.add(hashMap);
			message.setTag(bitmapUtils);
			message.setText(datas);
			sendDate.setText(DateUtil.format("yyyy-MM-dd HH:mm:ss", umm.getCreateTime()));
			sendDate.setVisibility(View.VISIBLE);

			// Hides the timestamp when the previous row has the same sender and is at most 60,000
			// ms older. Example: 10:00:00 then 10:00:45 gives 45,000 ≤ 60,000, so it is hidden.
			// INVISIBLE keeps the space, so rows do not shift.
			if (position >= 1) {
				MG_UserMsgM before = list.get(position - 1);
				if (before.getFrom().equals(umm.getFrom())) {
					if (umm.getCreateTime().getTime() - before.getCreateTime().getTime() <= 1 * 60 * 1000) {
						sendDate.setVisibility(View.INVISIBLE);
					}
				}
			}
			return itemView;
		}

		private int ScreenPxHeight;

		private int ScreenPxWidth;

		private Map<String, RoundedDrawable> store = new HashMap<String, RoundedDrawable>();

		public static final int SEND_FAILURE = 0, SEND_WAITING = 1, SEND_SUCCESS = 2;

		private int stateCode = -1;

		/**
		 * Appends to the adapter's list, which is the same object as the activity's data whenever
		 * it was passed in by setData or the constructor, and flags needToUpdateData so rows are
		 * rebound with it.
		 */
		public void addItem(MG_UserMsgM itemData, int stateCode) {
			needToUpdateData = true;
			list.add(itemData);
			notifyDataSetChanged();
		}

		/**
		 * Unlike addItem, this leaves needToUpdateData unchanged.
		 */
		public void addItems(List<MG_UserMsgM> itemDataList) {
			list.addAll(itemDataList);
			notifyDataSetChanged();
		}

		/**
		 * A row counts as "mine" when its sender equals the current device serial.
		 */
		private boolean selectItemView(int position) {
			MG_UserMsgM umm = list.get(position);
			String from = umm.getFrom();
			return from.equals(send_msg_from);
		}

		/**
		 * Swaps only the reference; callers must follow with notifyDataSetChanged, as prepareData
		 * does.
		 */
		public void setData(List<MG_UserMsgM> itemDataList) {
			list = itemDataList;
		}

	}

	/**
	 * Caches child lookups in a SparseArray stored as the row's plain tag, so findViewById runs
	 * once per id per row.
	 */
	public static class ViewHolder {

		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e("onError()", "what=" + what + ",extra=" + extra);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

	}

}

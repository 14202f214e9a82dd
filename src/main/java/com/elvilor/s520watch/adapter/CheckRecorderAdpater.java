/*
 * Shows stored device messages in an expandable list, one group per day over the three days that
 * end on the newest message's day. notifyDataSetChanged clears the headers, child lists and
 * first-row flags, then calls initData. initData finds the newest message whose sender, recipient
 * and user id all equal the current device's serial number and whose description matches a fixed
 * tag. It queries every such message from two days before that day to its end and sorts each into
 * one of three day buckets. The first row of each bucket adds a localized date header to
 * groupList, and getChildView reads a per-row JSON object for title, text and icon.
 */
package com.elvilor.s520watch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.SHX002COWResult;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRecorderAdpater extends BaseExpandableListAdapter {
	
	private Context context = null;
	private List<List<Map<String, Object>>> expandList = null;
	private List<Map<String, Object>> itemList1 = null;
	private List<Map<String, Object>> itemList2 = null;
	private List<Map<String, Object>> itemList3 = null;
	private List<String> groupList = null;
	private boolean firstflag = true;
	private boolean secondflag = true;
	private boolean thirdflag = true;

	private String school_check;
	
	public CheckRecorderAdpater(Context context) {
		super();
		this.context = context;
		this.groupList = new ArrayList<String>();
		this.itemList1 = new ArrayList<Map<String, Object>>();
		this.itemList2 = new ArrayList<Map<String, Object>>();
		this.itemList3 = new ArrayList<Map<String, Object>>();
		this.expandList = new ArrayList<List<Map<String, Object>>>();
	}
	
	
	/**
	 * Callers reload through this method; the database queries run on the calling thread before
	 * the list is told to redraw.
	 */
	@Override
	public void notifyDataSetChanged() {
		// The child lists, the group headers and the three flags start afresh on every refresh.
		groupList.clear();
		firstflag = secondflag = thirdflag = true;
		itemList1.clear();
		itemList2.clear();
		itemList3.clear();
		initData();
		super.notifyDataSetChanged();//刷新
		
	};
	
	private void initData() {
		// A new outer list each time, so a list passed to setList is dropped here.
		expandList = new ArrayList<List<Map<String, Object>>>();
		
       // Used only to turn each row's stored context data and create time into the display object
       // kept under key data.
       SHX002COWResult.SHX002COW shx002cow = new SHX002COWResult.SHX002COW();
		
       //找到最新检录信息
       //找当前设备的serial
       String serialnumber = ManbuConfig.CurDevice.getSerialnumber();
       //找S520WATCH_From=serial的消息
       DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName,null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
       // Descending create time with limit 0,1 returns only the newest matching message; its day
       // is the anchor day D.
       List<MG_UserMsgM> list = dm.findByCondition(MG_UserMsgM.class, true,
 				null,
 				"S520WATCH_From=? and S520WATCH_To=? and S520WATCH_Desc = ? and S520WATCH_UserId=?",
 				new String[] { serialnumber,serialnumber,"[SHX520_0084_Cow]",serialnumber }, null, null,
 				"S520WATCH_CreateTime desc", "0,1");//创建时间降序排列
       
       // With no match, groupList is already empty and expandList is a fresh empty list, so no
       // groups are shown.
       if(list==null||list.isEmpty())//无数据
       {
    	 
       return;
       }
       
     
       // zh with country CN uses the simplified Chinese formatter and any other zh the traditional
       // one; every other language leaves sdf null and takes the English %tc path below.
       String language = context.getResources().getConfiguration().locale.getLanguage();
		String country = context.getResources().getConfiguration().locale.getCountry();
		SimpleDateFormat sdf=null;
		//设置不同语言
		if ("zh".equals(language)) {
			//中文
			if ("CN".equals(country)) {
				//中国大陆
				sdf = new SimpleDateFormat("MM月dd日   E", Locale.CHINESE);
				
			}else {
				//台湾，香港
				sdf = new SimpleDateFormat("MM月dd日   E", Locale.TRADITIONAL_CHINESE);
			}
			
		
		}else if ("en".equals(language)) {
			sdf=null;
		}
		
		MG_UserMsgM mg=list.get(0);
		Calendar calendar = Calendar.getInstance();//当前时间
		Date createDate = mg.getCreateTime();
		
		// For a newest record at day D 10:00, the upper bound is D 23:59:59 and the lower bound is
		// D-2 00:00:00. Milliseconds keep whatever the record had.
		calendar.setTime(createDate);//最新记录当天的23:59:59
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE,59);
		calendar.set(Calendar.SECOND,59);
		createDate=calendar.getTime();
		//查询区间的结束时间
		String endTime=DateUtil.format("yyyy-MM-dd HH:mm:ss ",createDate);
		
		//最新记录两天之前的0点
		calendar.add(Calendar.DAY_OF_MONTH, -2);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		Date startDate=calendar.getTime();
		String startTime=DateUtil.format("yyyy-MM-dd HH:mm:ss ",startDate);
		// Same four filters plus the D-2 00:00:00 to D 23:59:59 window, newest first and with no
		// limit.
		List<MG_UserMsgM> list_twoMsgMs = dm.findByCondition(MG_UserMsgM.class, true,
 				null,
 				"S520WATCH_From=? and S520WATCH_To=?  and S520WATCH_Desc = ? and S520WATCH_UserId=? and datetime(S520WATCH_CreateTime) >= datetime(?) and datetime(S520WATCH_CreateTime) <= datetime(?) ",
 				new String[] { serialnumber,serialnumber,"[SHX520_0084_Cow]",serialnumber,startTime,endTime }, null, null,"S520WATCH_CreateTime desc",null);
 				
		
		//遍历和存储消息 首先初始化
		MG_UserMsgM holder=new MG_UserMsgM();
		// One Calendar is reused for every row; buckets are decided only by the before and after
		// tests against the three markers.
		Calendar calendar_curDate=Calendar.getInstance();
		Calendar calendar_first = Calendar.getInstance();
		calendar_first.setTime(createDate);
		// createDate already holds D 23:59:59, so this is D-1 23:59:59; the three zero additions
		// leave it unchanged.
		calendar_first.add(Calendar.DATE, -1);
		calendar_first.add(Calendar.HOUR_OF_DAY, 0);
		calendar_first.add(Calendar.MINUTE, 0);
		calendar_first.add(Calendar.SECOND, 0);
		
		Calendar calendar_second = Calendar.getInstance();
		calendar_second.setTime(createDate);
		// calendar was left at D-2 00:00:00 by the lower bound, so this moves it to D-1 00:00:00,
		// the lower limit of bucket two.
		calendar.add(Calendar.DATE, 1);// 最新记录前一天的0点
		
		for(int i=0;i<list_twoMsgMs.size();i++)
		{
			MG_UserMsgM mg_inner=list_twoMsgMs.get(i);
			Date curDate=mg_inner.getCreateTime();
        	calendar_curDate.setTime(curDate);//创建时间
        	// Bucket one lies strictly between D-1 23:59:59 and D 23:59:59, which is day D. The
        	// second test uses calendar, now D-1 00:00:00, so bucket two is day D-1 and the third
        	// list takes day D-2 (and rows exactly on a boundary instant).
        	if(calendar_curDate.before(calendar_second)&&calendar_curDate.after(calendar_first))
        	{
        		//最新记录当天
        		Map<String, Object> map = new HashMap<String, Object>();
				map.put("content", mg_inner.getContext());
				map.put("title", mg_inner.getTitle());
		        // Each child map keeps the message text, its title and the JSON built from its
		        // context data; getChildView reads only data.
		        map.put("data", shx002cow.getLocalStateData(mg_inner.getContextData(),mg_inner.getCreateTime()));
				itemList1.add(map);
				
				// A bucket's header uses the date of its first row, which is its newest because
				// rows arrive in descending time.
				if(firstflag)
				{
					school_check = context.getResources().getString(R.string.attendance_records);
					
					if(sdf==null)
					{
						// In English, %tc gives weekday, month name, day, time, zone and year
						// separated by spaces; the first three tokens form the date part of the
						// header.
						String []ts=String.format(Locale.ENGLISH, "%tc", curDate).split(" ");
						String t="";
						for(int j=0;j<3;j++)
						{
							t=t+ts[j]+" ";
						}
						groupList.add(school_check+"   "+t);
					}
					else
					{
						groupList.add(school_check+"   "+sdf.format(curDate));
					}
					firstflag=false;
				}
        	}
        		//最新记录前一天
        	else if(calendar_curDate.before(calendar_first)&&calendar_curDate.after(calendar))
	        {
		        	Map<String, Object> map = new HashMap<String, Object>();
					map.put("content", mg_inner.getContext());
					map.put("title", mg_inner.getTitle());
			        map.put("data", shx002cow.getLocalStateData(mg_inner.getContextData(),mg_inner.getCreateTime()));
					itemList2.add(map);
					
					if(secondflag)
					{
						
						school_check = context.getResources().getString(R.string.attendance_records);
						if(sdf==null)
						{
							String []ts=String.format(Locale.ENGLISH, "%tc", curDate).split(" ");
							String t="";
							for(int j=0;j<3;j++)
							{
								t=t+ts[j]+" ";
							}
							groupList.add(school_check+"   "+t);
						}
						else
						{
							groupList.add(school_check+"   "+sdf.format(curDate));
						}
						secondflag=false;
					}
		        }
	        	else
		        {
		        		//添加到三
		        		Map<String, Object> map = new HashMap<String, Object>();
						map.put("content", mg_inner.getContext());
						map.put("title", mg_inner.getTitle());
				        map.put("data", shx002cow.getLocalStateData(mg_inner.getContextData(),mg_inner.getCreateTime()));
						itemList3.add(map);
						
						if(thirdflag)
						{
							school_check = context.getResources().getString(R.string.attendance_records);
							if(sdf==null)
							{
								String []ts=String.format(Locale.ENGLISH, "%tc", curDate).split(" ");
								String t="";
								for(int j=0;j<3;j++)
								{
									t=t+ts[j]+" ";
								}
								groupList.add(school_check+"   "+t);
							}
							else
							{
								groupList.add(school_check+"   "+sdf.format(curDate));
							}
							thirdflag=false;
						}
		        }
        	
		}
		
		// A list is added only for a bucket that received a row, as groupList gets its header.
		// Group i shows expandList.get(i).
		if (!itemList1.isEmpty()) expandList.add(itemList1);
		if (!itemList2.isEmpty()) expandList.add(itemList2);
		if (!itemList3.isEmpty()) expandList.add(itemList3);
	}
	
	/**
	 * Group count and header text come from groupList, which this leaves alone, and the next
	 * notifyDataSetChanged replaces the list again.
	 */
	public void setList(List<List<Map<String, Object>>> expandList) {
		this.expandList = expandList;
	}
	
	public List<List<Map<String, Object>>> getList() {
		return expandList;
	}

	class GroupHolder {
		private TextView textView;
		
	}
	
	//条目展示
	class ItemHolder {
		private ImageView imageView = null;
		private TextView textView_content = null;
		private TextView textView_title = null;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return expandList.get(groupPosition).get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (null == convertView) {
			holder = new ItemHolder();
			// Inflated against parent without attaching. The holder keeps the three child views,
			// so recycled rows skip the lookups.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_expandlistview_check, parent, false);
			holder.imageView = (ImageView)convertView.findViewById(R.id.imageView_expandlistview_pic);
			holder.textView_title = (TextView)convertView.findViewById(R.id.textView_expandlistview_title);
			holder.textView_content = (TextView)convertView.findViewById(R.id.textView_expandlistview_content);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder)convertView.getTag();
		}
		//获得检录数据
		JSONObject data = (JSONObject)expandList.get(groupPosition).get(childPosition).get("data");
		try {
			String title = data.getString("title");
			String content = data.getString("context");
			boolean isWarn = data.getBoolean("isWarn");
			int type = data.getInt("type");
			holder.textView_title.setText(title);
			holder.textView_content.setText(content);
			// A warning icon takes precedence over type; a type other than 1 or 2 leaves the image
			// unchanged.
			if (isWarn) {
				//kq_warn
				holder.imageView.setImageResource(R.drawable.kq_warn);
			} else if(type==1) {
				//kq_in
				holder.imageView.setImageResource(R.drawable.kq_in);
			}else if(type==2) {
				//kq_out
				holder.imageView.setImageResource(R.drawable.kq_out);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// Child counts come from expandList and the group count from groupList, so the two must
		// hold the same number of entries.
		return expandList.get(groupPosition).size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return groupList.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * Headers are plain TextViews made in code, so a recycled group view casts straight back;
	 * layout and style are reset on every call.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView text;
		if (null == convertView) {
			text = new TextView(context);
		}else{
			text=(TextView)convertView;
		}
		text.setBackgroundColor(Color.WHITE);
		String name = groupList.get(groupPosition);
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		
		text.setLayoutParams(lp);
		text.setTextSize(18);
		text.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
		text.setPadding(ScreenUtils.dip2px(context, 30), ScreenUtils.dip2px(context, 20),ScreenUtils.dip2px(context, 10), ScreenUtils.dip2px(context, 20));
		text.setText(name);
		return text;
	}

	/**
	 * Reports non-empty even with zero groups.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {// 收起
	}

	@Override
	public void onGroupExpanded(int groupPosition) {// 展开
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}

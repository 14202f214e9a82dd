/*
 * Handles background tasks for the watch app: the shared hooks report a task's result and close
 * the push socket when a task ends, and private helpers read and write MG_UserMsgM rows and send
 * messages. getPopMessage runs on a StoppableThread inside PopMessageService. It waits for
 * network, reads one package from PopSocket, parses a "Push" payload into messages and tags them
 * with the current login name. It then groups them by type, stores them, posts one notification
 * per group and may bring the front activity up to date. The popSocket and cleannable fields link
 * getPopMessage to onDestroy, so the socket that onDestroy closes is the one getPopMessage last
 * obtained.
 */
package com.elvilor.s520watch.config;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvilor.s520watch.activity.BaseActivity;
import com.elvilor.s520watch.activity.MainActivity;
import com.elvilor.s520watch.activity.PopMessageActivity;
import com.elvilor.s520watch.entity.EasyUIDataGrid;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.UserMsgPackage;
import com.elvilor.s520watch.fragment.BaseFragment;
import com.elvilor.s520watch.fragment.MapFragment;
import com.elvilor.s520watch.fragment.PedometerFragment;
import com.elvilor.s520watch.fragment.TemperatureFragment;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.service.PopSocket;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.LogUtil;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.RunningTaskUtil;
import com.elvilor.s520watch.utils.StoppableThread;
import com.elvilor.s520watch.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiAction 异步任务的执行入口
 */
public class ApiAction<T> {

	/**
	 * Shared instance with the base behaviour: request yields null, so isSuccessed reports failure
	 * for it.
	 */
	public static final ApiAction defaultAction = new ApiAction();
	private NetHelper netHelper=NetHelper.getInstance();
	private LogUtil.AndroidLogger Log=LogUtil.getLogger(this);

    public T request(int apiId) {
	    return null;
	}
	
	/**
	 * Any non-null response counts as success; its content is not inspected.
	 */
	public boolean isSuccessed(T response) {
		return response != null;
	}

	public void response(ReturnValue object) {
	}
	/**
	 * Built on the first getPopMessage call and attached only to the thread running that call;
	 * later calls keep it and do not attach it again.
	 */
	private StoppableThread.Cleannable cleannable;
	/**
	 * Set by getPopMessage and closed by both onDestroy and the cleannable.
	 */
	private PopSocket popSocket;
    /**
     * Called when the task for the given api id is destroyed.
     * 
     * @param apiId the api id of the task
     */
    public void onDestroy(int apiId) {
    	// close the push socket of the getPopMessage task
    	if(apiId == Api.getPopMessage){
    		// onDestroy can run before getPopMessage has ever set the socket.
    		if (popSocket != null)
				popSocket.Close();
    	}
    }

	/**
	 * The "Msg" entry must hold an MG_UserMsgM; a reply that is not a JSON object makes the
	 * constructor throw JSONException to the caller, and the map is returned as given.
	 */
	private Map<String, Object> sendMessage(Context context,Map<String, Object> parms) throws JSONException {
		MG_UserMsgM umm=(MG_UserMsgM) parms.get("Msg");
		JSONObject object=new JSONObject(NetHelper.pushMessage(umm,null));
		return parms;
	}
	/**
	 * Finds unread rows ("0") owned by UserId where "to" is either the sender or the recipient,
	 * newest first.
	 */
	private List<MG_UserMsgM> getUnReadMessage(Context context,Map<String, Object> parms){
		DBManager dm=new DBManager(context, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		Class<MG_UserMsgM> c=MG_UserMsgM.class;
		String to=(String) parms.get("to");
		String UserId=(String) parms.get("UserId");
		return dm.findByCondition(c, true, null,"(S520WATCH_From=? or S520WATCH_To=? )and S520WATCH_IsRead=? and S520WATCH_UserId=?", new String[]{to,to,"0",UserId}, null, null, "S520WATCH_CreateTime desc", null);
	}
	/**
	 * The "markHasRead" entry must be present, since a null list makes the loop throw.
	 */
	private Map<String, Object> markMessageHasRead(Context context, Map<String, Object> parms){
		List<MG_UserMsgM> markHasRead = (List<MG_UserMsgM>) parms.get("markHasRead");
		
		DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null,
				DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		
		for (MG_UserMsgM umm : markHasRead) {
			// Rows already read are skipped, so no database write happens for them.
			if(umm.getIsRead()==0){
			// The flag is set before the update so the stored row gets it, and the caller's
			// objects change too.
			umm.setIsRead(1);
				dm.update(umm, "_id=?", new String[]{umm.get_id()});
			}
		}
		return parms;
	}
	
	/**
	 * Returns both directions of the conversation between from and to within curUserId's messages,
	 * oldest first.
	 */
	private List<MG_UserMsgM> queryMessage(Context context, Map<String, Object> parms) {
		
		String to = (String) parms.get("to");
		String from = (String) parms.get("from");

		
		String curUserId = (String) parms.get("curUserId");	
		// Both values must be present, since unboxing null throws. With limit 20 and offset 40 the
		// query returns the 41st to 60th messages.
		int offset = (Integer) parms.get("offest");
		int limit = (Integer) parms.get("limit");
		
		DBManager dm = new DBManager(context, DataBaseHelper.dataBaseName, null,
				DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
		Class<MG_UserMsgM> c = MG_UserMsgM.class;
		
		// limit and offset are int values appended to the text, while the six string values are
		// bound to the placeholders.
		String sql = "select * from MG_UserMsgM where (S520WATCH_From=? and S520WATCH_To=? and S520WATCH_UserId=?)"+" or (S520WATCH_From=? and S520WATCH_To=? and S520WATCH_UserId=?)"+" order by S520WATCH_CreateTime asc limit "+limit+" offset "+offset;
		// Argument order follows the placeholders: from,to for the first pair, then to,from.
		return dm.findBySql(c, sql, new String[]{from,to,curUserId,to,from,curUserId});
	}

	/**
	 * The calling thread must be a StoppableThread and the context a PopMessageService, otherwise
	 * the casts throw; each call does one receive pass and returns parms unchanged.
	 */
	private Map<String, Object> getPopMessage(Context context,Map<String, Object> parms) throws InterruptedException {
		Log.info("PopMessageService 线程正在运行...");
		final StoppableThread thread= (StoppableThread) Thread.currentThread();
		final PopMessageService pms=(PopMessageService) context;
		popSocket = PopSocket.getInstance(pms);
		// On stop the cleanup clears the running flag, limits the thread to one more run and
		// closes the socket.
		if(cleannable==null){
			cleannable=new StoppableThread.Cleannable() {
				@Override
				public void clean() { 
					PopMessageService.isRunning=false;
					thread.setRunOnlyOnce(true);
					if(popSocket != null)
						popSocket.Close();
				}
			};
			thread.setCleannable(cleannable);
		}
		// The thread keeps repeating only while the service is running; otherwise this is its last
		// pass.
		thread.setRunOnlyOnce(!PopMessageService.isRunning);

		try {
			if (PopMessageService.isRunning) {
					// Polls every 5 seconds until the network is up; an interrupt during the sleep
					// leaves through InterruptedException.
					while(!NetHelper.checkNetWorkStatus(pms)){
						Thread.sleep(5*1000);
					}
					Log.info("PopMessageService  从网络开始获取数据...");
					if(popSocket.canReceive()){  
					UserMsgPackage       ump = popSocket.RevMsg();
					Log.info("PopMessageService 获取完毕...");
					EasyUIDataGrid<MG_UserMsgM> eudg = new EasyUIDataGrid<MG_UserMsgM>();
					// Only "Push" packages are handled, and their first parameter is parsed as the
					// message grid; anything else ends the pass without saving.
					if (ump != null && "Push".equals(ump.CMD)) {
						eudg.setValue(new JSONObject((String) ump.getParameters().get(0)),MG_UserMsgM.class);
						List<MG_UserMsgM> data = eudg.getRows();
						Log.info("EasyUIDataGrid="+data);
						// An empty grid ends the pass before any database or notification work.
						if(data==null||data.size()==0){
							return parms;
						}
						 DBManager dm=new DBManager(pms, DataBaseHelper.dataBaseName, null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
						 Log.info("PopMessageService 当前Gps用户:"+PopSocket.GpsLoginName);
						 // Every message is tagged with the current login name, then re-tagged and
						 // saved below before any notification is posted.
						 for (int i= 0;i<data.size();i++) {
							MG_UserMsgM umm=data.get(i);
							umm.setIIsSender(true);
							umm.setUserId(PopSocket.GpsLoginName);
						}
						
						
						// 获取当前任务栈中正在运行的Activity
						String curActivity = RunningTaskUtil.getCurrentRunningActivityName(pms);
						Log.info("PopMessageService 当前activity:"+curActivity);
						// 获取 NotificationManager 实例
						NotificationManager messageNotificationManager = pms.getMessageNotificationManager();
						
						// Keys are mixed: the desc string for the six listed types, otherwise the
						// Integer MsgType 1 or 2; other messages are saved but get no
						// notification.
						Map<Object,List<MG_UserMsgM>> map=new HashMap<Object,List<MG_UserMsgM>>();
						//整理数据
						for (int i= 0;i<data.size();i++) {
							MG_UserMsgM umm=data.get(i);
							Object type=umm.getDesc();
							int MsgType=umm.getMsgType();
							//判断是否蓝牙丢失
							if(umm.getContext()!=null&&(umm.getContext().contains("蓝牙丢失报警")||umm.getContext().contains("藍牙丟失報警"))){
								umm.setDesc("[SHX520_0088_Bluetooth_disconnect]");
								Log.e("Bluetooth_disconnect", "******************Bluetooth_disconnect*********************");
								type = umm.getDesc();
							}
							// desc is checked first, so a listed desc with MsgType 1 is grouped
							// under the desc, not under 1.
							if("[SHX520_004_Location]".equals(type)||"[SHX520_0081_StepData]".equals(type)||"[SHX520_0083_Temperature]".equals(type)||"[SHX520_0084_Cow]".equals(type)||"[SHX520_434B_Voice]".equals(type)||"[SHX520_0088_Bluetooth_disconnect]".equals(type)){
								List<MG_UserMsgM> list=null;
								if(map.containsKey(type)){
									list=map.get(type);
								}else{
									list=new ArrayList<MG_UserMsgM>();
								}
								list.add(umm);
								map.put(type, list);
							}else if(MsgType==1||MsgType==2){
								List<MG_UserMsgM> list=null;
								if(map.containsKey(MsgType)){
									list=map.get(MsgType);
								}else{
									list=new ArrayList<MG_UserMsgM>();
								}
								list.add(umm);
								map.put(MsgType, list);
							}
						}
						 Log.info("PopMessageService 保存到数据库...");
						 // Saved after the grouping loop, so the rewritten Bluetooth desc is what
						 // gets stored.
						 dm.add(data);
						 Log.info("PopMessageService 保存数据完毕!");
						// One notification per key; HashMap order is unspecified, so groups are
						// not posted in arrival order.
						Iterator<Object> mapIterator = map.keySet().iterator();
						while(mapIterator.hasNext()){
							Object key = mapIterator.next();
							Class<? extends BaseFragment> targetFragment=null;//根据类型存放要跳转的Fragment的类型
							Class<? extends BaseActivity> targetActivity=null;//根据activity的运行状态，来跳转到不同的acitivyt
							
							List<MG_UserMsgM> list = map.get(key);
							// The last message of the group supplies the notification's title,
							// text and single-message extra.
							MG_UserMsgM umm=list.get(list.size()-1);//最后一条记录
							
							if("[SHX520_004_Location]".equals(key)){
								if (MainActivity.class.getName().equals(curActivity)) {
									targetActivity=MainActivity.class;
									targetFragment = MapFragment.class;
								}else if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
							}else if("[SHX520_0081_StepData]".equals(key)){
								if (MainActivity.class.getName().equals(curActivity)) {
									targetActivity=MainActivity.class;
									targetFragment = PedometerFragment.class;
								}else if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
							}else if("[SHX520_0083_Temperature]".equals(key)){
								if (MainActivity.class.getName().equals(curActivity)) {
									targetActivity=MainActivity.class;
									targetFragment = TemperatureFragment.class;
								}else if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
							}else if("[SHX520_0084_Cow]".equals(key)){
								if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
							}else if("[SHX520_434B_Voice]".equals(key)){
								if (MainActivity.class.getName().equals(curActivity)) {
									targetActivity=MainActivity.class;
									targetFragment = MapFragment.class;
								}else if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
							}else if("[SHX520_0088_Bluetooth_disconnect]".equals(umm.getDesc())){
								if (MainActivity.class.getName().equals(curActivity)) {
									targetActivity=MainActivity.class;
									targetFragment = MapFragment.class;
								}else if(PopMessageActivity.class.getName().equals(curActivity)){
									targetActivity=PopMessageActivity.class;
								}
								}
							
							// For every key, including the MsgType ones, a running
							// PopMessageActivity becomes the target; for MsgType keys this is the
							// only way to get a target.
							if(PopMessageActivity.class.getName().equals(curActivity)){
								targetActivity=PopMessageActivity.class;
							}

							// create Notification
							Notification messageNotification = pms.getMessageNotification();
							String title = umm.getTitle();
							String message = umm.getContext();
							
							// When it notification clicked this Intent also will be Clicked
							Intent intent = new Intent(pms,  PopMessageActivity.class);
							// The notification carries only the latest message; the direct launch
							// below carries the whole group instead.
							intent.putExtra("NotificationBarPopMessage",umm);
							intent.putExtra("TargetFragment", targetFragment);
							intent.putExtra("TargetActivity", targetActivity);
							intent.putExtra("type", (Serializable) key);
							// Required because the activity is started from a service context
							// rather than an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							if("[SHX520_0088_Bluetooth_disconnect]".equals(key)){
								// The Bluetooth group plays a raw sound resource from the app
								// package; every other group uses the default sound flag.
								messageNotification.sound=Uri.parse("android.resource://"+ManbuConfig.APP_PACKAGE_NAME+"/raw/bluetooth_disconnected_alarm");
							}else{
								messageNotification.defaults |= Notification.DEFAULT_SOUND;// 声音
							}							
							// The request code is the notification's id, so each group's notification
							// keeps its own PendingIntent and extras.
							PendingIntent messagePendingIntent = PendingIntent.getActivity(pms, pms.getMessageNotificationId() + 1, intent,PendingIntent.FLAG_UPDATE_CURRENT);// 描述了传递的 intent 之后将被启动的行为为指定待定 intent
							// set messageNotification at NotificationBar
							messageNotification = Notification.Builder.recoverBuilder(pms, messageNotification)
									.setContentTitle(title).setContentText(message).setContentIntent(messagePendingIntent).build();

							// send messageNotification to NotificationBar
							int nid = pms.getMessageNotificationId();
							// Each group's notification gets the next id, so it stays beside the others.
							messageNotificationManager.notify(nid + 1,
									messageNotification);
							// Written back so the next group reads the advanced counter for its
							// request code and notification id.
							pms.setMessageNotificationId(nid + 1);
							Log.info("通知推送的消息:"+umm);
							
							// The activity is started directly only when MainActivity or
							// PopMessageActivity was found in front.
							if(targetActivity!=null){
								// The copy keeps the flags and the target and type extras, and
								// only its class and message extras change.
								Intent clone = (Intent) intent.clone();
								clone.setClass(pms, targetActivity);
								clone.removeExtra("NotificationBarPopMessage");
								clone.putExtra("RealTimeUpdatePopMessages",(Serializable) list);
								clone.putExtra("type",(Serializable)key);//每条信息的类型
									pms.startActivity(clone);
							}
						}

					}
				} else {
					PopSocket.GpsLoginName = null;
				}
			}
		}catch (JSONException e) {
			// A parse failure happens before the save, so nothing from that package is stored; the
			// pass still returns normally.
			Log.e("getPopMessage()", e);
		}
		 return parms;
	}

}

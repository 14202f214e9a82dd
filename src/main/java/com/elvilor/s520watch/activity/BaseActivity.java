/*
 * Gives every screen shared plumbing. Each instance adds itself to ManbuApplication.activityList
 * on creation and leaves it on destruction, and exitSystem relies on that list to finish the
 * others before ending the process. Storage helpers layer the in-memory ManbuApplication.chache
 * over the "systemSet" preferences file and route the keys curUser, cookies and Token to
 * ManbuConfig, with ManbuConfig also the read fallback for Token and Serialnumber. Fragments
 * register a code with a callback through configNotification; notifyToFragment later looks both up
 * by code, hands over the message and runs the callback, retrying once. Key presses and activity
 * results go first to the fragment set by onAttach or setmFragment.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.fragment.BaseFragment;
import com.elvilor.s520watch.listener.OnNotificationListener;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.LogUtil;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ScreenUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;

@SuppressWarnings("deprecation")
public abstract class BaseActivity extends FragmentActivity implements OnNotificationListener{
	public  String TAG = getClass().getSimpleName();
	/**
	 * Points at this activity; exitSystem sets it to null, so nothing may use it after that call.
	 */
	protected BaseActivity context = this;
	/**
	 * One metrics object is reused by the four screen-size getters and refreshed from the display
	 * on each call.
	 */
	private DisplayMetrics metric = new DisplayMetrics(); 
    protected LogUtil.AndroidLogger Log = LogUtil.getLogger(this);
	protected ApiExcutor mApiExcutor;
	/**
	 * Created lazily by updateDataByBusiness; it stays null until the first result arrives.
	 */
	protected Map<Integer,Object> excuteResult;
	protected ProgressDialog dialog;
	protected BaseFragment mFragment;
	/**
	 * Static, so the push setting is shared by every activity instance rather than held per
	 * screen.
	 */
	protected static Boolean isMessagePush  = true;
	protected Button menu_exit;
	protected Button menu_logout;
	protected LinearLayout menuView;
	protected NetHelper mNetHelper = NetHelper.getInstance();
	/**
	 * ActionStore and FragmentStore use the same codes as keys and are filled and emptied together
	 * by configNotification and onFragmentDetach.
	 */
	protected SparseArray<BaseFragment.ActionCallBack> ActionStore = new SparseArray<BaseFragment.ActionCallBack>();
	protected SparseArray<BaseFragment> FragmentStore = new SparseArray<BaseFragment>();
	public  String imageDiskCacheDir;
	public String getImageDiskCacheDir() {
		return imageDiskCacheDir;
	}
	
	public BaseFragment getmFragment() {
		return mFragment;
	}

	public void setmFragment(BaseFragment mFragment) {
		this.mFragment = mFragment;
	}
	abstract protected void initViews();
	
	abstract protected void registerListeners();
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	/**
	 * Worked case for the loop: with list [A, this, B], A is finished and removed, then B, leaving
	 * [this], so size 1 ends the loop; this activity is then removed and finished, and the process
	 * exits.
	 */
	protected void exitSystem(){
		//清空缓存
		ManbuApplication.chache.clear();
		while(ManbuApplication.activityList.size()>1 && ManbuApplication.activityList.contains(this)){
			Activity activity = ManbuApplication.activityList.get(ManbuApplication.activityList.get(0) == context ? 1 : 0);
			if(activity != null && !activity.equals(context)){
				activity.finish();
			}
			ManbuApplication.activityList.remove(activity);
		}
		// The login flag and stored cookies are reset through ManbuConfig before the process ends.
		ManbuConfig.putInConfig(context, "hasLogined", "False");
		ManbuApplication.activityList.remove(context);
		ManbuConfig.putInConfig(context, "cookies",null);
		 context.finish();
		 context = null;
	     System.exit(0); 
	}
	
	@Override
    public void onBackPressed(){
		finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(this.getClass().getSimpleName(), this.getClass().getSimpleName()+"启动了");
		// Every activity registers here; onDestroy and exitSystem remove it again.
		ManbuApplication.activityList.add(context);
		this.mApiExcutor = ApiExcutor.newInstance(this);
		// requestWindowFeature must come before setContentView, or Android throws, so subclasses
		// have to call super.onCreate before setting their layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * A null message falls back to the stock load-success or load-fail string, chosen by
	 * isSuccess.
	 */
	public void showToast(boolean isSuccess, Object message) {
		if (isSuccess) {
			if (message == null) {
				message = getResources().getString(R.string.tips_data_load_success);
			}
		} else {
			if (message == null) {
				message = getResources().getString(R.string.tips_data_load_fail);
			}
		}
		// An Integer message is taken as a string resource id, and any other object is shown
		// through toString().
		Toast.makeText(this, (message instanceof Integer ? getResources().getString((Integer)message) : message).toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		if(ManbuApplication.activityList.contains(this)){
			ManbuApplication.activityList.remove(this);
		}
		// Dismissing here keeps a shown progress dialog from outliving the destroyed activity.
		stopProgressDialog();
		Log.i("onDestroy()", this.TAG+"被销毁了");
		super.onDestroy();
	}
	
	/**
	 * 获取屏幕Dip宽
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public int getScreenDipWidth() {
		// The pixel size is converted by ScreenUtils.px2dip, using this activity as the context.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return ScreenUtils.px2dip(this, metric.widthPixels);
	}
	
	/**
	 * 获取屏幕Dip高
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public int getScreenDipHeight() {
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		return ScreenUtils.px2dip(this, metric.heightPixels);  
	}
	
	/**
	 * 获取屏幕Px宽
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public int getScreenPxWidth() {
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		return metric.widthPixels;  
	}
	
	/**
	 * 获取屏幕Px高
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public int getScreenPxHeight() {
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		return metric.heightPixels;  
	}
	/**
	 * 检测网络连接状态
	 * @return
	 */
	protected boolean CheckNetWorkState() {
		return NetHelper.checkNetWorkStatus(this);
	}
	
	/**
	 * 根据返回数据更新本地数据
	 * @param resultCode
	 * @param parms
	 */
	public synchronized void updateDataByBusiness(int resultCode,Map<String,Object> parms){
		// The method is synchronized on the activity, so the lazy creation and the put happen as
		// one step; a second result with the same code replaces the first.
		if (excuteResult == null) {
			excuteResult = new HashMap<Integer, Object>();
		}
		excuteResult.put(resultCode,parms);
	}
	
	/**
	 * 更新视图
	 */
	protected void updateView(){
	}
	
	/**
	 * 放入缓存中
	 * @param keyId
	 * @param obj
	 */
	public void putInChache(String keyId,Object obj){
		ManbuApplication.chache.put(keyId, obj);
		
	}
	
	/**
	 *从缓存中删除
	 * @param KeyId
	 */
	public void deleteFromChache(String KeyId){
		ManbuApplication.chache.remove(KeyId);
	}
	
	/**
	 * 从缓存中获取
	 * @param KeyId
	 * @return
	 */
	public Object getFromChache(String KeyId){
		// The memory cache is checked first; only a null there falls back to the "systemSet" file,
		// with the same key routing as getFromSharedPreferences.
		Object obj = ManbuApplication.chache.get(KeyId);
		if (obj==null){
			obj = getFromSharedPreferences("systemSet", KeyId);
		}
		return obj;
	}
	
	/**
	 * 放入SharePreferences中
	 * @param keyId
	 * @param obj
	 */
	public void putInSharedPreferences(String fileName,String keyId,Object obj ){
		// These three keys always go through ManbuConfig, so the file name is ignored for
		// them.
		if ("curUser".equals(keyId) || "cookies".equals(keyId) || "Token".equals(keyId) ){
			ManbuConfig.putInConfig(this, keyId, obj);
		} else {
			SharedPreferences systemSet = getSharedPreferences(fileName,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = systemSet.edit();
			// Only Boolean, Float, Integer, Long and String values are written; any other type, or
			// null, adds nothing, though commit still runs.
			if(obj instanceof Boolean){
				editor.putBoolean(keyId, (Boolean) obj);
			}else if(obj instanceof Float){
				editor.putFloat(keyId, (Float) obj);
			}else if(obj instanceof Integer){
				editor.putInt(keyId, (Integer) obj);
			}else if(obj instanceof Long){
				editor.putLong(keyId, (Long) obj);
			}else if(obj instanceof String){
				editor.putString(keyId, ((String) obj));
			}
			// commit writes synchronously on the calling thread and returns a success flag, which
			// is ignored here.
			editor.commit();
		}
	}
	
	/**
	 * 从SharePreferences中删除
	 * @param keyId
	 */
	public void deleteFromSharedPreferences(String fileName,String keyId){
		SharedPreferences systemSet = getSharedPreferences(fileName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = systemSet.edit();
		editor.remove(keyId);
		editor.commit();
	}
	
	/**
	 * 从SharePreferences中获取
	 * @param keyId
	 */
	public  Object getFromSharedPreferences(String fileName,String keyId){
		Object obj;
		// curUser and cookies always come from ManbuConfig, as User and BasicCookieStore, and
		// never from the named file.
		if ("curUser".equals(keyId)){
			 obj = ManbuConfig.getFromConfig(this,keyId, User.class);
		} else if ("cookies".equals(keyId)) {
			obj = ManbuConfig.getFromConfig(this, keyId, BasicCookieStore.class);
		} else {
			SharedPreferences systemSet = getSharedPreferences(fileName,Context.MODE_PRIVATE);
			// getAll returns each value with the type it was stored as, so callers get a Boolean,
			// Integer, String and so on.
			Map<String,?> objMap = systemSet.getAll();
			obj =  objMap.get(keyId);
			// Token and Serialnumber are looked up in the named file first and fall back to
			// ManbuConfig only when absent there.
			if(obj==null){
				if("Token".equals(keyId)){
					obj =  ManbuConfig.getFromConfig(this,"Token", String.class);
				}else if("Serialnumber".equals(keyId)){
					obj =  ManbuConfig.getFromConfig(this,"Serialnumber", String.class);
				}
			}
		}
		return obj;
	}
	
	/**
	 * 检测是否存在此key对应值
	 * @param fileName
	 * @param keyId
	 * @return
	 */
	public boolean hasValueInSharedPreferences(String fileName,String keyId){
		// Uses the same routing as getFromSharedPreferences, so a value held only in ManbuConfig
		// still counts as present.
		return getFromSharedPreferences(fileName, keyId)==null?false:true;
	}
	
	/**
	 * 设置消息推送状态
	 * @param pushStatus 
	 * @param parms_public
	 */
	public void enablePushMessage(boolean pushStatus,Map<String,Serializable> parms_public){
		// The two overloads call each other but always end: (true, map) starts the service
		// directly, (true) forwards to (true, null), and (false, map) forwards to (false), which
		// stops it.
		isMessagePush = pushStatus;
		// PopMessageService.isRunning is kept equal to the static flag in both overloads.
		PopMessageService.isRunning = isMessagePush;
		if (isMessagePush) {
			Intent intent = new Intent(ManbuConfig.APP_PACKAGE_NAME+".SERVICE_POP_MESSAGE");
			intent.addCategory("android.intent.category.default");
			// Setting the package ties the action intent to this app, which startService and
			// stopService need because newer Android rejects fully implicit service intents.
			intent.setPackage(ManbuConfig.APP_PACKAGE_NAME);
			if (parms_public==null) {
				parms_public = new HashMap<String, Serializable>();
			}
			this.startService(intent);
		} else {
			enablePushMessage(false);
		}
	}
	
	/**
	 * 设置消息推送状态
	 * @param pushStatus 
	 */
	public void enablePushMessage(boolean pushStatus){
		isMessagePush = pushStatus;
		PopMessageService.isRunning = isMessagePush;
		if (pushStatus) {
			enablePushMessage(true, null);
		} else {
			Intent intent = new Intent(ManbuConfig.APP_PACKAGE_NAME+".SERVICE_POP_MESSAGE");
			intent.addCategory("android.intent.category.default");
			intent.setPackage(ManbuConfig.APP_PACKAGE_NAME);
			this.stopService(intent);
		}
	}
	
	/**
     * 获取FragmentManager中存在的Fragment对应类型的Fragment，不存在赠return null
     * @param fragmentManager
     * @param fragmentClass
     * @return
     */
	public Fragment getFragment(FragmentManager fragmentManager,
    		Class<? extends Fragment> fragmentClass) {
		Fragment f = null;
		// Only an exact class match counts, so a subclass of fragmentClass is not returned; null
		// comes back for a null or empty list or when nothing matches.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			//自后向前查找
			for (int i=fragments.size()-1; i>=0; i--) {
				// Walking from the end returns the most recently added matching fragment when
				// several exist.
				f = fragments.get(i);
				if (f != null && f.getClass().equals(fragmentClass)) {
					return f;
				}
			}
		}
		return null;
	}
	
	public void showProgressDialog(Object msg){
    	// A dialog still shown is dismissed before the field is replaced.
    	stopProgressDialog();
    	dialog = new ProgressDialog(this);
    	if(msg!=null){
			if (msg instanceof Integer) {
				dialog.setMessage(getResources().getString((Integer)msg));
			} else {
				dialog.setMessage(msg.toString());
			}
			
    	}else{
    		dialog.setMessage(getResources().getString(R.string.tips_data_onLoad));
    	} 
		// The dialog can be cancelled with Back; a null message shows the stock loading text, and
		// an Integer is read as a string resource id.
		dialog.setCancelable(true);
		dialog.show();
    }
    
    public void stopProgressDialog(){
    	if(dialog != null){
    		dialog.dismiss();
    	}
    }
	
	/**
	 * 带缩放效果的页面切换
	 * @param intent
	 */
	public void startNewActivityPageToggle(Intent intent){
		startActivity(intent);
        // overridePendingTransition applies to the transition just started, so it must follow
        // startActivity directly.
        overridePendingTransition(R.anim.activity_page_zoomin, R.anim.activity_page_zoomout);
	}

	@Override
	public boolean notifyToActivity(int code, Map<String, Object> message) {
		// Returns false by default; screens that handle notifications override it.
		return false;
	}

	@Override
	public void notifyToFragment(int code, Map<String, Object> message) {
		// Nothing happens for an unknown code or for a fragment that is detached or not added.
		BaseFragment mFragment = FragmentStore.get(code);
		if (mFragment==null || mFragment.isDetached() || !mFragment.isAdded()){
			return;
		}
		final BaseFragment.ActionCallBack action = ActionStore.get(code);
		final String tag = mFragment.getClass().getSimpleName();
		// The parameters are set on the fragment before the callback runs, so the callback can
		// read them.
		mFragment.setParms(message);
		if (!action.call()) {
			// The Handler binds to the calling thread's looper, and the single retry runs 500 ms
			// later; a second failure is only logged.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!action.call()) {
						Log.w("notifyToFragment()", tag+"第二次处理消息失败!");
					}
				}
			}, 500);
			Log.w("notifyToFragment()", tag+"尝试第二次处理消息...");
		} else {
			Log.w("notifyToFragment()", tag+"已经处理消息!");
		}
	}
	
	@Override
	public void configNotification(int code, BaseFragment mFragment, BaseFragment.ActionCallBack action) {
		// SparseArray.append replaces the entry when the code already exists, so registering a
		// code again points it at the new fragment and callback.
		ActionStore.append(code, action);
		FragmentStore.append(code, mFragment);
	}
	
	/**
	 * Removes every code registered to the fragment, since one fragment may hold several codes.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onFragmentDetach(BaseFragment mFragment) {
		int code;
		// iterate backwards so deletions do not skip entries
		for(int i=FragmentStore.size()-1; i>=0; i--) {
			code = FragmentStore.keyAt(i);
			if (mFragment.equals(FragmentStore.get(code))) {
				ActionStore.delete(code);
				FragmentStore.delete(code);
			}
		}
	}
	
	/**
	 * The fragment stored here receives the key presses and activity results handled below.
	 */
	public void onAttach(BaseFragment mFragment) {
		this.mFragment = mFragment;
	}
	
	public void selectedTab(){
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment gets the first chance only while resumed; returning true from it consumes
		// the key.
		if (mFragment != null && mFragment.isResumed() && mFragment.onKeyDown(keyCode, event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With a current fragment, the result goes only to it (and is dropped if the fragment is
		// detached) and super is skipped; super runs only when no fragment is set.
		if (mFragment != null){
			if (!mFragment.isDetached()) {
				mFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}

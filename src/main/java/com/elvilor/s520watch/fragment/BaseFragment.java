/*
 * Base fragment for screens hosted by a BaseActivity that also implements OnNotificationListener.
 * On attach it registers with the activity, creates an API executor and keeps the activity as its
 * notification listener; on detach it reports back to that listener. Back-key handling runs
 * through onKeyDown: for SlidingFragment or MapFragment it asks for a second press within two
 * seconds before exiting, and for other fragments it calls doReturn. doReturn reads the current
 * fragment's "ComeFrom" class, stored in its arguments by setPreviousPage and loaded by
 * initPreviousPage, to choose between notifying the activity, replacing the content with the
 * previous page, or finishing the activity.
 */
package com.elvilor.s520watch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.activity.BaseActivity;
import com.elvilor.s520watch.activity.MainActivity;
import com.elvilor.s520watch.listener.OnNotificationListener;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.LogUtil;
import com.elvilor.s520watch.utils.NetHelper;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
	protected BaseActivity context;
	protected Class ComeFrom;
	protected View rootView;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	protected ApiExcutor mApiExcutor;
	protected LogUtil.AndroidLogger Log = LogUtil.getLogger(this);
	protected String TAG = this.getClass().getSimpleName();
	protected NetHelper mNetHelper = NetHelper.getInstance();
	/**
	 * Only stored and returned by this class.
	 */
	protected Map<String, Object> parms;

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host is not a BaseActivity, so it fails before
		// super.onAttach runs.
		context = (BaseActivity) activity;
		context.onAttach(this);
		mApiExcutor = ApiExcutor.newInstance(activity);
		super.onAttach(activity);
		Log.d(TAG, TAG + "---->" + "onAttach()");

		try {
			mOnNotificationListener = (OnNotificationListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity that lacks the interface.
			throw new ClassCastException(activity.toString() + " must implement OnNotificationListener!");
		}

	}

	public Map<String, Object> getParms() {
		return parms;
	}

	public void setParms(Map<String, Object> parms) {
		this.parms = parms;
	}

	@Override
	public void onDetach() {
		Log.d(TAG, TAG + "---->" + "onDetach()");
		// mOnNotificationListener is non-null here because onAttach either set it or threw.
		mOnNotificationListener.onFragmentDetach(this);
		super.onDetach();
	}

	/**
	 * Default lets the menu scroll open; subclasses return false to block it while visible.
	 */
	protected boolean onScrollToMenu() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, TAG + "---->" + "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// hidden fragments let the menu scroll through without asking
		mOnNotificationListener.configNotification(NOTIFICATION_WHEN_SCROLL_TO_MENU, this, new ActionCallBack() {
			@Override
			public boolean call() {
				// A hidden fragment answers true, for example, even if its override of
				// onScrollToMenu would return false.
				return isHidden() ? true : onScrollToMenu();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, TAG + "---->" + "onCreateView()");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, TAG + "---->" + "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.d(TAG, TAG + "---->" + "onResume()");
		context.selectedTab();
		super.onResume();
	}

	public void initNavBar(View v) {

	}

	protected void initPreviousPage() {
		Bundle b = getArguments();
		// Without arguments, ComeFrom keeps its old value, null at first, and getPreviousPage
		// returns null.
		if (b != null)
			ComeFrom = (Class) b.getSerializable("ComeFrom");
	}

	public void setPreviousPage(Class comeFrom) {
		// Existing arguments are reused so other keys in the Bundle survive.
		Bundle b = getArguments();
		if (b == null)
			b = new Bundle();
		b.putSerializable("ComeFrom", comeFrom);
		this.setArguments(b);
	}

	public Class getPreviousPage() {
		return ComeFrom;
	}

	@Override
	public void onStart() {
		Log.d(TAG, TAG + "---->" + "onStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, TAG + "---->" + "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, TAG + "---->" + "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, TAG + "---->" + "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		Log.d(TAG, TAG + "---->" + "onPause()");
		super.onPause();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Forwards to the activity, so the result arrives at the activity's onActivityResult, not
		// this fragment's.
		context.startActivityForResult(intent, requestCode);
	}

	public boolean doReturn() {
		Log.d("doReturn()", this.toString());

		/**
		 * 根据配置来确定返回目标页面
		 */
		context.getSupportFragmentManager().getFragments();
		// Uses the activity's current fragment rather than this one to find the previous page.
		BaseFragment mFragment = context.getmFragment();
		Class _Class = mFragment.getPreviousPage();

		// A null previous page falls through and returns false, leaving the key unhandled.
		if (_Class != null) {
			if (BaseFragment.class.isAssignableFrom(_Class)) {

				BaseFragment fragment = (BaseFragment) context.getFragment(context.getSupportFragmentManager(), _Class);
				BaseFragment _fragment;
				// Carried to the new instance so the chain continues: with A to B to C, returning
				// from C rebuilds B and gives it A as its previous page.
				Class Previousclas = fragment.getPreviousPage();
				FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

				//=======================当前页和上一页有一页为SlidingFragment时
				if(fragment instanceof SlidingFragment || mFragment instanceof SlidingFragment){
					MainActivity main=(MainActivity) context;
					// Menu hidden: ask the activity to show it; menu showing: pass the current
					// content fragment under "content". The cast throws if the host is not a
					// MainActivity.
					if(!main.isMenuShowing()){
						mOnNotificationListener.notifyToActivity(NOTIFICATION_RETURN_MENU, null);
					}else{
						Map<String,Object> map = new HashMap<String, Object>();
						BaseFragment f=(BaseFragment) context.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_listitem);
						map.put("content",f);
						mOnNotificationListener.notifyToActivity(NOTIFICATION_RETURN_CONTENT, map);
					}
					return true;
				}else{
					transaction.remove(mFragment);
					transaction.remove(fragment);
					try {
						// Needs a public no-argument constructor; if that fails, the looked-up
						// fragment instance is put back instead.
						_fragment = (BaseFragment) _Class.newInstance();
					} catch (java.lang.InstantiationException e) {
						_fragment = fragment;
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						_fragment = fragment;
						e.printStackTrace();
					}

					if (mFragment instanceof ElectronicfenceMapFragment && _fragment instanceof ElectronicfenceFragment) {
						rootView.setVisibility(View.INVISIBLE);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 100);
					}
					_fragment.setPreviousPage(Previousclas);

					// Not added to the back stack, so this replace cannot be popped back.
					transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					transaction.replace(R.id.layout_fragment_listitem, _fragment);
					transaction.commit();
					return true;
				}

		
			} else if (BaseActivity.class.isAssignableFrom(_Class)) {
				// The activity is finished, yet the method still returns false.
				context.finish();
			}
		}

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _return = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(this instanceof SlidingFragment || this instanceof MapFragment){
				// Example: exitTime 0, press at 10000 ms shows the toast and stores 10000; a press
				// at 11500 (1500 ≤ 2000) exits; a press at 13000 would show the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(context, R.string.tips_exit_app, Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					context.finish();

					// Terminates the whole process after finishing the activity.
					System.exit(0);
				}
				return true;
			}
			_return = doReturn();
		}

		return _return;

	}

	/**
	 * Returns whether an action may go ahead; used for the scroll-to-menu notification.
	 */
	public interface ActionCallBack {
		boolean call();
	}

	/**
	 * Identifiers passed to configNotification and notifyToActivity; they only need to be
	 * distinct.
	 */
	public static final int NOTIFICATION_WHEN_WORK_MODE_CHANGED = 181335381;
	public static final int NOTIFICATION_WHEN_SCROLL_TO_MENU = 181335654;
	public static final int NOTIFICATION_RETURN_MENU = 181336473;
	public static final int NOTIFICATION_RETURN_CONTENT = 181336200;

	protected OnNotificationListener mOnNotificationListener;
}

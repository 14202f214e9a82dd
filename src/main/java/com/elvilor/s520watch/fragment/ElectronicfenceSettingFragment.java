/*
 * Lets the user name an electronic fence and choose when it triggers, then saves it to the server.
 * When the view is created, a centered popup asks for the name. Its confirm button stores the text
 * in nameString and shows it on button_name, which can reopen the popup. Three switches act as a
 * radio group, and the last one switched on sets type to 0, 1 or 2. The main confirm button calls
 * update() only once a non-empty name exists. update() writes the name and type into the
 * Device_Geography passed in the arguments, sends it on a new thread, and on success swaps in a
 * fresh ElectronicfenceFragment.
 */
package com.elvilor.s520watch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device_Geography;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.SwitchView;

import java.util.HashMap;

/**
 * @ClassName: ElectronicfenceSettingFragment
 * 
 * @Description: 设置电子围栏的类
 * 
 */
public class ElectronicfenceSettingFragment extends BaseFragment implements OnClickListener {
	// 设置电子围栏名称的button
	private Button button_name = null;
	// 设置中的确定button
	private Button button_sure = null;
	// 点击button后弹出的泡泡
	private PopupWindow mPopupWindow = null;
	// 泡泡布局
	private LinearLayout layout = null;
	// 取消button
	private Button popwindow_button_cancel = null;
	// 确定button
	private Button popwindow_button_sure = null;
	// 输入框
	private EditText editText = null;
	// 用户输入的电子围栏名称
	private String nameString;

	/**
	 * The fence entity is read from the fragment arguments inside update(), given the chosen name
	 * and type, then sent; nothing else reads it.
	 */
	private Device_Geography geography = null;
	// 电子围栏的范围
	private int type = 0;
	// 三个相应的switchview
	private SwitchView switchView_enter = null;
	/**
	 * The leave switch maps to type 1 and the combined enter-and-leave switch to type 2; the enter
	 * switch is on by default, which matches the initial type 0.
	 */
	private SwitchView switchView_leave = null;
	private SwitchView switchView_enter_leave = null;

	private TextView textview_electronicfence = null;

	/**
	 * true asks the server to add a new fence. It becomes false once update() finds a current
	 * geography in ManbuConfig, and nothing here sets it back to true.
	 */
	private boolean IsAdd = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initPreviousPage();
		rootView = inflater.inflate(R.layout.fragment_electronicfence_setting, null);
		// 设置电子围栏名称的button
		button_name = (Button) rootView.findViewById(R.id.button_electronicfence_person_name);
		// 确定button
		button_sure = (Button) rootView.findViewById(R.id.button_electronicfence_sure);
		// 设置电子围栏的switchview
		switchView_enter = (SwitchView) rootView.findViewById(R.id.switch_enter);
		switchView_leave = (SwitchView) rootView.findViewById(R.id.switch_leave);
		switchView_enter_leave = (SwitchView) rootView.findViewById(R.id.switchview_enter_leave);

		// 设置监听事件
		button_name.setOnClickListener(this);

		// 设置泡泡
		layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popwindow_name, null);

		textview_electronicfence = (TextView) layout.findViewById(R.id.textView_electronicfence_name);
		textview_electronicfence.setText(this.getResources().getString(R.string.electronicfence_name));
		popwindow_button_cancel = (Button) layout.findViewById(R.id.button_cancel);
		popwindow_button_sure = (Button) layout.findViewById(R.id.button_sure);
		editText = (EditText) layout.findViewById(R.id.editText_name);

		// The size is a share of the screen, with the multiply done before the integer divide: on
		// a 1080x1920 screen the popup is 900 px wide and 640 px high. Being focusable lets the
		// EditText receive keyboard input.
		mPopupWindow = new PopupWindow(layout, context.getScreenPxWidth() * 5 / 6,
				context.getScreenPxHeight() * 1 / 3);
		mPopupWindow.setFocusable(true);
		// The name popup opens as soon as the view is attached to the window, so entering a name
		// is the first step.
		rootView.post(new Runnable() {

			@Override
			public void run() {
				// showAtLocation needs rootView to have a window token. Posting the call delays it
				// until the view is attached, because inside onCreateView the view is not attached
				// yet.
				mPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			}
		});
		button_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// nameString is only set by the popup's confirm button, so this catches both a
				// user who never confirmed a name and one who confirmed an empty one.
				if (nameString != null && !nameString.equals("")) {
					update();
				} else {
					ToastUtil.show(context, R.string.tips_input_electronic_fence);
				}
			}
		});
		popwindow_button_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				nameString = editText.getText().toString();
				// An empty entry keeps the popup open and shows a hint. nameString still holds the
				// empty text, so the main confirm button will refuse as well.
				if (nameString != null && !nameString.equals("")) {
					editText.setText("");
					button_name.setText(nameString);
					mPopupWindow.dismiss();
				} else {
					ToastUtil.show(context, R.string.tips_input_electronic_fence);
				}
			}
		});
		popwindow_button_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
		// 设置switchview状态
		// 设置只进的状态
		switchView_enter.setSwitchStatus(true);
		// 试图切换事件（切换互斥的开关）
		switchChange();

		return rootView;
	}

	/**
	 * 点击电子围栏名称button时弹出输入名称的泡泡
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Each click builds a new PopupWindow over the same layout at the same size. It then
		// re-attaches the popup button listeners, which dismiss whichever window the mPopupWindow
		// field holds at that moment.
		case R.id.button_electronicfence_person_name:

			// 设置泡泡
			mPopupWindow = new PopupWindow(layout, context.getScreenPxWidth() * 5 / 6,
					context.getScreenPxHeight() * 1 / 3);
			mPopupWindow.setFocusable(true);
			mPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			popwindow_button_sure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nameString = editText.getText().toString();
					if (nameString != null && !nameString.equals("")) {
						editText.setText("");
						button_name.setText(nameString);
						mPopupWindow.dismiss();
					} else {
						ToastUtil.show(context, R.string.tips_input_electronic_fence);
					}
				}
			});
			popwindow_button_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mPopupWindow.dismiss();
				}
			});
			break;

		default:
			break;
		}

	}

	/**
	 * 
	 * 
	 * @Title: switchChange
	 * 
	 * @Description: 设置电子围栏的范围（切换三个相应的switchview，一次只有一个是打开状态，其余两个关闭）
	 * 
	 * @return void 返回类型
	 */
	public void switchChange() {
		switchView_enter.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(View view, boolean enteropen) {
				// Only switching on is acted on. Turning a switch off leaves the others alone and
				// type keeps its last value, so it is possible for no switch to be on while type
				// still names a range.
				if (enteropen) {

					switchView_leave.setSwitchStatus(!enteropen);
					switchView_enter_leave.setSwitchStatus(!enteropen);
					type = 0;
				}

			}
		});
		switchView_leave.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(View view, boolean leaveopen) {

				if (leaveopen) {

					switchView_enter.setSwitchStatus(!leaveopen);
					switchView_enter_leave.setSwitchStatus(!leaveopen);
					type = 1;
				}

			}
		});
		switchView_enter_leave.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(View view, boolean open) {
				if (open) {

					switchView_enter.setSwitchStatus(!open);
					switchView_leave.setSwitchStatus(!open);
					type = 2;
				}

			}
		});
	}

	/**
	 * 
	 * @Title: update
	 * 
	 * @Description: 向服务器提交新增或修改电子围栏的请求
	 * 
	 * @return void 返回类型
	 */
	public void update() {
		// request runs off the UI thread and builds and sends the call. response gets the result
		// as a ReturnValue and updates the UI.
		mApiExcutor.excuteOnNewThread(Api.SaveOrUpdateGeography, new ApiAction<String>() {

			@Override
			public String request(int index) {
				HashMap<String, Object> parm = new HashMap<>();
				// This check only ever clears IsAdd. Once a current geography exists, every later
				// save from this fragment is sent as an update.
				if (ManbuConfig.CurGeography != null) {// 判断是否有当前电子围栏
					IsAdd = false;
				}
				Bundle bundle = getArguments();
				// This needs the fragment to have been created with arguments holding a
				// serializable Device_Geography under the key "geography"; otherwise bundle or
				// geography is null here.
				geography = (Device_Geography) bundle.getSerializable("geography");// 获取电子围栏的信息数据
				geography.setName(nameString);// 把用户设置的电子围栏名设置进去
				geography.setType(type);// 把用户设置的电子围栏范围类型设置进去

				parm.put("entity", geography);
				parm.put("IsAdd", IsAdd);
				// 转换成json字符串
				String json = "{\"entity\":" + geography + ",\"IsAdd\":\"" + IsAdd + "\"}";
				// The body is built by joining strings: the entity's string form is inserted as
				// is, and IsAdd is sent as a quoted string, for example
				// {"entity":<entity>,"IsAdd":"false"}.
				return mNetHelper.invoke1("SaveOrUpdateGeography", json, String.class, getActivity());
			}

			@Override
			public void response(ReturnValue response) {
				if (response.isSuccess) {
					// This expects an ElectronicfenceFragment to be registered with the support
					// fragment manager already, because its previous page is copied to the new
					// instance below.
					ElectronicfenceFragment electronicfenceFragment = (ElectronicfenceFragment) context.getFragment(
							context.getSupportFragmentManager(), ElectronicfenceFragment.class);
					ToastUtil.show(context, R.string.tips_save_success);
					// 重启吧fragment重新加载一下
					FragmentManager fragmentManager = ElectronicfenceSettingFragment.this.getActivity()
							.getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					ElectronicfenceFragment electronicfence = new ElectronicfenceFragment();
					// The fresh fragment keeps the old one's previous page, so back navigation
					// still leads to the same place. Replacing the container makes the list load
					// again and show the saved fence.
					electronicfence.setPreviousPage(electronicfenceFragment.getPreviousPage());
					transaction.replace(R.id.layout_fragment_listitem, electronicfence);
					transaction.commit();
				} else {
					ToastUtil.show(context, R.string.tips_save_fail);
				}
			}

			// This adds no logic of its own: success is decided entirely by the parent action's
			// check.
			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			}
		}, null);
	}
}

package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.elvilor.s520watch.activity.AboutActivity;
import com.elvilor.s520watch.activity.DeviceActivity;
import com.elvilor.s520watch.activity.FeedBackActivity;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.DateUtil;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Device settings, about and feedback, from the menu of the map screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	private Phone phone;

	@Before
	public void openDeviceSettings() throws Exception {
		phone = new Phone();
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		phone.run(500);
		ListView menu = phone.view(R.id.sliding_list);
		menu.performItemClick(menu.getChildAt(9), 9, 9);
		assertTrue(phone.waitFor(DeviceActivity.class) != null);
		phone.waitFor(() -> ((TextView) phone.view(R.id.equipment_time)).length() > 0);
	}

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void deviceSettings() throws Exception {
		JSONObject watch = Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN);
		long until = Long.parseLong(watch.getJSONObject("Device").getString("OutDatetime").replaceAll("\\D", ""));
		assertEquals("有效期至：" + DateUtil.format("yyyy-MM-dd", new Date(until)), text(R.id.equipment_time));
		assertEquals("S520手表 1.0", text(R.id.tv_version));
		assertEquals("设备设置", text(R.id.textView_title));

		phone.tap(R.id.button_pull_open);
		phone.type(R.id.editText_name, "Xiaoming");
		phone.tap(R.id.button_sure);
		assertTrue(phone.waitFor(() -> "Xiaoming".equals(watch.optJSONObject("Location").optString("DeviecName"))));
		assertEquals("Xiaoming", text(R.id.button_pull_open));

		phone.tap(R.id.layout_pull_down);
		phone.type(R.id.edittext_mother, "15500000009");
		phone.tap(R.id.button_save);
		assertTrue(phone.waitFor(() -> "15500000009".equals(watch.optJSONObject("Config").optString("ButtonNo2"))));

		assertTrue(phone.isRunning(PopMessageService.class));
		phone.tap(R.id.switch_push);
		phone.run(12500);
		assertFalse("push off stops the service, and the watchdog stays off", phone.isRunning(PopMessageService.class));
		phone.tap(R.id.switch_push);
		assertTrue(phone.isRunning(PopMessageService.class));

		phone.tap(R.id.layout_update_password);
		phone.type(R.id.editText_oldpassword, "111111");
		phone.tap(R.id.button_sure);
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 原密码错误")));
		phone.type(R.id.editText_oldpassword, Phone.PASSWORD);
		phone.tap(R.id.button_sure);
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 新密码不能为空")));
		phone.type(R.id.editText_newpassword, "654321");
		phone.tap(R.id.button_sure);
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 修改成功")));
		assertEquals("654321", Phone.server().getState().getJSONObject("Users").getJSONObject(Phone.LOGIN).getString("PassWord"));

		phone.tap(R.id.layout_reset_setting);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 修改成功")));
		assertTrue(Phone.server().getCalls().stream().anyMatch(c -> c.optString("Op").equals("SHX520Factory")));
	}

	@Test
	public void aboutAndFeedback() throws Exception {
		phone.tap(R.id.layout_about);
		phone.waitFor(AboutActivity.class);
		assertEquals("当前版本:1.0", text(R.id.curent_vision));
		phone.current().onBackPressed();
		phone.waitFor(DeviceActivity.class);
		phone.tap(R.id.layout_feedback);
		phone.waitFor(FeedBackActivity.class);
		phone.type(R.id.feedback_content_edit, "The watch works well");
		phone.tap(R.id.submit_button);
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 请输入反馈内容")));
		phone.type(R.id.feedback_contact_edit, "15500000001");
		phone.tap(R.id.submit_button);
		assertTrue(phone.waitFor(() -> phone.screen().contains("[toast] 发送成功")));
	}

	private String text(int id) {
		return ((TextView) phone.current().findViewById(id)).getText().toString();
	}
}

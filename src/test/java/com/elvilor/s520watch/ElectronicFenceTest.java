package com.elvilor.s520watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The fence list, drawing a fence on the map, naming and saving it, swipe-delete. */
@RunWith(RobolectricTestRunner.class)
public class ElectronicFenceTest {

	private Phone phone;

	@Before
	public void open() throws Exception {
		phone = new Phone();
	}

	/** From the menu: the stored fences are listed, the menu's fence page loads them. */
	private void openFences() throws Exception {
		phone.logIn();
		phone.tap(R.id.button_home_slidingmap);
		phone.tapItem(R.id.sliding_list, 2);
		assertTrue(phone.waitFor(() -> phone.screen().contains("School")));
	}

	/** The add button: the drawing map, once the watch is placed on it. */
	private AMap addFence() throws Exception {
		phone.tap(R.id.imageButton_setting);
		phone.waitFor(() -> Phone.calls("GetMobileDevicAndLocation") > 1);
		phone.run(500);
		return phone.map().getMap();
	}

	private static JSONArray fences() throws Exception {
		return Phone.server().getState().getJSONObject("Watches").getJSONObject(Phone.LOGIN).getJSONArray("Fences");
	}

	@Test
	public void drawNameSaveListAndSwipeDelete() throws Exception {
		openFences();
		String list = phone.screen();
		assertTrue(list, list.contains("Home\n进出报警") && list.contains("School\n进入报警"));
		AMap map = addFence();
		assertTrue(ShadowToast.showedToast("定位成功"));
		map.clickMap(new LatLng(30.270, 120.120));
		map.clickMap(new LatLng(30.280, 120.120));
		map.clickMap(new LatLng(30.280, 120.130));
		assertEquals(1, map.getPolygons().size());
		phone.tap(R.id.button_commit);
		phone.run(300);
		assertEquals("名称", ((TextView) phone.view(R.id.editText_name)).getHint().toString());
		phone.type(R.id.editText_name, "Park");
		phone.tap(R.id.button_sure);
		phone.tap(R.id.switch_leave);
		phone.tap(R.id.button_electronicfence_sure);
		assertTrue(phone.waitFor(() -> phone.screen().contains("Park\n离开报警")));
		JSONObject saved = fences().getJSONObject(2);
		assertEquals("Park", saved.getString("Name"));
		assertEquals(1, saved.getInt("Type"));
		assertEquals("30.27,120.12;30.28,120.12;30.28,120.13;", saved.getString("Geography"));

		phone.swipeItem(R.id.listview_electronicfence, 1, -600);
		ListView rows = phone.view(R.id.listview_electronicfence);
		assertTrue(rows.getChildAt(1).getScrollX() > 0);
		rows.getChildAt(1).findViewById(R.id.holder).performClick();
		assertTrue(phone.waitFor(() -> !phone.screen().contains("School")));
		assertTrue(ShadowToast.showedToast("删除成功"));
		assertEquals(2, fences().length());
		assertFalse(fences().toString().contains("fence-school"));
	}

	@Test
	public void oneTapDrawsA100mCircleTwoTapsStretchIt() throws Exception {
		openFences();
		AMap map = addFence();
		LatLng a = new LatLng(30.270, 120.120), b = new LatLng(30.272, 120.120);
		map.clickMap(a);
		assertEquals(1, map.getCircles().size());
		assertEquals(a, map.getCircles().get(0).getCenter());
		assertEquals(100, map.getCircles().get(0).getRadius(), 0);
		map.clickMap(b);
		assertEquals(1, map.getCircles().size());
		assertEquals(a, map.getCircles().get(0).getCenter());
		assertEquals(222, map.getCircles().get(0).getRadius(), 1);
		assertEquals(0, map.getPolygons().size());
		phone.tap(R.id.button_clear);
		assertEquals(0, map.getCircles().size());
		phone.tap(R.id.button_commit);
		assertTrue(ShadowToast.showedToast("请在地图上画出电子围栏"));
	}

	@Test
	public void noSaveWithoutAName() throws Exception {
		openFences();
		addFence().clickMap(new LatLng(30.270, 120.120));
		phone.tap(R.id.button_commit);
		phone.run(300);
		phone.tap(R.id.button_cancel);
		phone.tap(R.id.button_electronicfence_sure);
		phone.run(1000);
		assertTrue(ShadowToast.showedToast("请输入围栏名称"));
		assertEquals(0, Phone.calls("SaveOrUpdateGeography"));
	}

	@Test
	public void atMostThreeFences() throws Exception {
		synchronized (Phone.server()) {
			fences().put(new JSONObject().put("_id", "fence-park").put("Name", "Park").put("Type", 1)
					.put("Geography", "30.27,120.12;").put("Serialnumber", Phone.LOGIN));
		}
		openFences();
		assertFalse(phone.view(R.id.imageButton_setting).isShown());
		synchronized (Phone.server()) {
			fences().remove(2);
		}
		phone.swipeItem(R.id.listview_electronicfence, 2, -600);
		ListView rows = phone.view(R.id.listview_electronicfence);
		rows.getChildAt(2).findViewById(R.id.holder).performClick();
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast("删除失败")));
		assertTrue(phone.screen().contains("Park"));
		assertFalse(phone.view(R.id.imageButton_setting).isShown());
		phone.swipeItem(R.id.listview_electronicfence, 0, -600);
		rows.getChildAt(0).findViewById(R.id.holder).performClick();
		assertTrue(phone.waitFor(() -> !phone.screen().contains("Home")));
		assertTrue(phone.view(R.id.imageButton_setting).isShown());
	}

	@After
	public void close() {
		phone.close();
	}
}

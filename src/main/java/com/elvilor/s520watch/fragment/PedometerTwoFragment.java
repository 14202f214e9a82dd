/*
 * Shows pedometer report pages for the current device, fetched over the API for a span of 24, 168
 * or 720 hours from a start date. doLoadData runs the request on a new thread behind a progress
 * dialog. Its response stores the returned list, resets paging to the first entry and fills the
 * step, calorie, mileage, time and date views through showData. The day, week and month buttons
 * restyle themselves, set HourCount and reload. The left and right arrows page through the stored
 * list. Back removes this fragment and shows the existing PedometerFragment.
 */
package com.elvilor.s520watch.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX009PedometerReport;
import com.elvilor.s520watch.entity.SearchBox_SHX009PedometerReport;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.StringUtil;
import com.elvilor.s520watch.utils.ToastUtil;

import java.util.Date;
import java.util.List;

public class PedometerTwoFragment extends BaseFragment {

	public ProgressDialog pd;
	private TextView title_name;
	private ImageView left_image;
	private Button btn_day, btn_week, btn_month;
	private ImageView title_imgview;

	private ImageView iv_left, iv_right;

	private TextView tv_datetime, tv_passomerter_count, tv_reliang_value,
			tv_time_value, tv_mil_count;

	public double base_cal = 0.05;

	private Date date;

	/**
	 * Length of the requested report span in hours: 24 for a day, 168 for a week and 720 for a
	 * month. A day is the default.
	 */
	private int HourCount = 24;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are built once, but data is reloaded on every onCreateView, including when the
		// cached view is reused.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_pedometer_two, null);
			tv_datetime = (TextView) rootView.findViewById(R.id.tv_datetime);

			tv_passomerter_count = (TextView) rootView
					.findViewById(R.id.tv_passomerter_count);
			tv_reliang_value = (TextView) rootView
					.findViewById(R.id.tv_reliang_value);
			tv_time_value = (TextView) rootView.findViewById(R.id.tv_time_value);
			tv_mil_count = (TextView) rootView.findViewById(R.id.tv_mil_count);

			btn_day = (Button) rootView.findViewById(R.id.btn_day);
			btn_week = (Button) rootView.findViewById(R.id.btn_week);
			btn_month = (Button) rootView.findViewById(R.id.btn_month);

			iv_left = (ImageView) rootView.findViewById(R.id.iv_left);
			iv_right = (ImageView) rootView.findViewById(R.id.iv_right);

			btn_day.setOnClickListener(mOnClickListener);
			btn_week.setOnClickListener(mOnClickListener);
			btn_month.setOnClickListener(mOnClickListener);
			iv_left.setOnClickListener(mOnClickListener);
			iv_right.setOnClickListener(mOnClickListener);

			// date is set only here. Switching span keeps the same start time, captured when the
			// view was first built.
			date = DateUtil.getCurrentDate();
			tv_datetime.setText(DateUtil.getCurrentDateString());

		}

		doLoadData();

		return rootView;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_day:
				case R.id.btn_week:
				case R.id.btn_month:
					doClick(v);
					break;
				case R.id.iv_left:
					doBefore(v);
					break;
				case R.id.iv_right:
					doGetNext(v);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Holds the last response result, stored even when the request failed. Each element is one
	 * page.
	 */
	public List<SHX009PedometerReport> DataResult;

	private int PageIndex = 0;

	/**
	 * Updated only on a successful load, so before the first success it stays 0.
	 */
	private int PageSize=0;

	private void doBefore(View v)
	{
		// At the first page the index stays put and a toast is shown. The entry is still redrawn
		// below.
		if (PageIndex == 0)
		{
			ToastUtil.show(context,R.string.first_page);
		}else
		{
			PageIndex--;
		}
		// The bounds check guards against a null or replaced list whose size differs from the
		// current index.
		if (DataResult != null && PageIndex>=0 && PageIndex<DataResult.size())
		{
			showData(DataResult.get(PageIndex));
		}
	}

	private void doGetNext(View v)
	{
		// With PageSize 3, index 2 shows the last-page toast and the index stays at 2.
		if (PageIndex == PageSize-1)
		{
			ToastUtil.show(context,R.string.last_page);
		}else
		{
			PageIndex++;
		}
		if (DataResult != null && PageIndex>=0 && PageIndex<DataResult.size())
		{
			showData(DataResult.get(PageIndex));
		}
	}

	private void showData(SHX009PedometerReport item)
	{
		if (item != null) {
			tv_passomerter_count.setText(String.valueOf(item.getCount()));
			tv_reliang_value.setText(item.getK());
			// Mileage is passed through StringUtil.subStr with length 5 before display.
			tv_mil_count.setText(StringUtil.subStr(item.getMi(), 5));
			tv_time_value.setText(item.getStrLength());

			tv_datetime.setText(DateUtil.getDateString(item.getDt()));
		}
	}

	private void doUpdateView(View v) {
		// All three buttons are reset to their normal look first (left, middle and right shapes).
		// Then only the clicked one gets the pressed style.
		btn_day.setBackgroundResource(R.drawable.pressure_group_button_shape_left_normal);
		btn_day.setTextColor(getResources().getColor(R.color.group_button_press));
		btn_week.setBackgroundResource(R.drawable.pressure_group_button_shape_normal);
		btn_week.setTextColor(getResources().getColor(R.color.group_button_press));
		btn_month.setBackgroundResource(R.drawable.pressure_group_button_shape_right_normal);
		btn_month.setTextColor(getResources().getColor(R.color.group_button_press));
		switch (v.getId()) {
			case R.id.btn_day:
				btn_day.setBackgroundResource(R.drawable.pressure_group_button_shape_press);
				btn_day.setTextColor(getResources().getColor(R.color.group_button_normal));
				break;
			case R.id.btn_week:
				btn_week.setBackgroundResource(R.drawable.pressure_group_button_shape_press);
				btn_week.setTextColor(getResources().getColor(R.color.group_button_normal));
				break;
			case R.id.btn_month:
				btn_month.setBackgroundResource(R.drawable.pressure_group_button_shape_press);
				btn_month.setTextColor(getResources().getColor(R.color.group_button_normal));
				break;
			default:
				break;
		}
	}

	private void doClick(View v) {
		// The buttons are restyled before the new span is requested.
		doUpdateView(v);
		switch (v.getId()) {
			case R.id.btn_day:
				this.HourCount = 24;
				doLoadData();
				break;
			case R.id.btn_week:
				this.HourCount = 168;
				doLoadData();
				break;
			case R.id.btn_month:
				this.HourCount = 720;
				doLoadData();
				break;
			default:
				break;
		}
	}

	private void doLoadData() {
		// With no current device, nothing is requested and no dialog is shown.
		if (ManbuConfig.CurDevice != null) {
			String title = getResources().getString(R.string.on_load_data);
			String on_load_data = getResources().getString(R.string.on_load_data_wait);
			pd = ProgressDialog.show(context, title, on_load_data, true);
			mApiExcutor.excuteOnNewThread(Api.GetSHX009PedometerReport,
					new ApiAction<List<SHX009PedometerReport>>() {
						@Override
						public List<SHX009PedometerReport> request(int apiId) {
							SearchBox_SHX009PedometerReport params = new SearchBox_SHX009PedometerReport();
							// The request carries the device serial number, the start date and the
							// span in hours.
							params.setSerialnumber(ManbuConfig.CurDevice.getSerialnumber());
							params.setStartTime(date);
							params.setHourCount(HourCount);
							return (List<SHX009PedometerReport>) mNetHelper.invokeReturnCollection(Api.getApi(apiId),
									"entity", params, SHX009PedometerReport.class, context);
						}

						@Override
						public void response(ReturnValue returnValue) {
							// The dialog is dismissed before the result is checked, so it closes
							// on failure too.
							pd.dismiss();
							DataResult = (List<SHX009PedometerReport>) returnValue.result;
							if (returnValue.isSuccess) {
								// A successful result is never empty because of isSuccessed below,
								// so get(0) always has an entry.
								PageSize = DataResult.size();
								PageIndex = 0;
								SHX009PedometerReport item = DataResult.get(0);
								showData(item);
							}
						}

						@Override
						public boolean isSuccessed(List<SHX009PedometerReport> result) {
							// An empty list counts as a failure, on top of the base class check.
							return super.isSuccessed(result) && !result.isEmpty();
						}
					}, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager mFragmentManager = context.getSupportFragmentManager();
			FragmentTransaction transaction = context.getSupportFragmentManager()
					.beginTransaction();

			// Back goes to the existing PedometerFragment by removing this fragment and showing
			// that one. If none is found, the key goes to the base class handling.
			PedometerFragment before = (PedometerFragment) context.getFragment(mFragmentManager,
					PedometerFragment.class);
			if (before != null) {
				transaction.remove(this);
				transaction.show(before);
				transaction.commit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}

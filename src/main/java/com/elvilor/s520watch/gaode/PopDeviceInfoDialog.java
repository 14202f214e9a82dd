/*
 * A dialog that shows the current device's address, a location-type icon and the battery
 * percentage, read from ManbuConfig.CurDevice when the dialog is created. onCreate sets the
 * layout, then findViews binds the views, then initData fills them. This order is needed because
 * findViewById finds the views only after setContentView.
 */
package com.elvilor.s520watch.gaode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;

public class PopDeviceInfoDialog extends Dialog {

	private TextView pop_device_address;
	private TextView pop_device_power;
	private ImageView pop_device_loc_type;
	private ImageView pop_device_power_state;

	public PopDeviceInfoDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PopDeviceInfoDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popupwindow_deviceinfo);
		findViews();
		initData();
	}

	/**
	 * With CurDevice null the views keep their layout defaults; values are read only from
	 * onCreate, so later changes to the device are not shown.
	 */
	private void initData() {
		if (ManbuConfig.CurDevice != null) {
			pop_device_address.setText(ManbuConfig.CurDevice.getAddress());
			// A getLty() value of 1 selects the gps_dw icon; any other value selects jz_dw.
			if (ManbuConfig.CurDevice.getLty() == 1) {
				pop_device_loc_type.setImageResource(R.drawable.gps_dw);
			} else {
				pop_device_loc_type.setImageResource(R.drawable.jz_dw);
			}
			// The battery value is shown with a percent sign, e.g. 80 shows "80%".
			pop_device_power.setText(ManbuConfig.CurDevice.getElectricity() + "%");
		}

	}

	private void findViews() {
		pop_device_address = (TextView) findViewById(R.id.pop_device_address);
		pop_device_power = (TextView) findViewById(R.id.pop_device_power);
		pop_device_power_state = (ImageView) findViewById(R.id.pop_device_power_state);
		pop_device_loc_type = (ImageView) findViewById(R.id.pop_device_loc_type);
	}
}

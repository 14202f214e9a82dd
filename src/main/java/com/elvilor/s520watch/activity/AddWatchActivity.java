/*
 * Offers two ways forward from a full-screen page: scanning a code with CameraScanActivity or
 * going straight to login. Both paths end in ManbuConfig.Logout. The plain login button passes
 * null, and a successful scan passes a Bundle holding the trimmed scanned text under "Code". A
 * failed or cancelled scan only shows a failure toast.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;

public class AddWatchActivity extends BaseActivity {
	private Button Button_scanlogin;
	private Button Button_login;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView, and super.onCreate runs first so the base
		// class can request its no-title feature before any content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_addwatch);
		// initViews must run before registerListeners, since the listener is attached to the
		// buttons it finds.
		initViews();
		registerListeners();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_watch, menu);
		return true;
	}
	@Override
	protected void initViews() {
		Button_scanlogin = (Button)findViewById(R.id.Button_scanlogin);
		Button_login = (Button)findViewById(R.id.Button_login);
	}
	@Override
	protected void registerListeners() {
		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.Button_scanlogin:
					Intent intent = new Intent(context, CameraScanActivity.class);
					// Request code 1 is sent, but onActivityResult reacts to the result code
					// alone.
					startActivityForResult(intent, 1);
					break;
				case R.id.Button_login:
					ManbuConfig.Logout(context, null);
					break;
				default:
					break;
				}
			}
		};
		Button_login.setOnClickListener(mOnClickListener);
		Button_scanlogin.setOnClickListener(mOnClickListener);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super passes the result to the base class's current fragment, if one is set and
		// attached, before the scan result is handled here.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String code = data.getStringExtra("Code");
			if (code != null) {
				Bundle bundle = new Bundle();
				// Trimming drops surrounding whitespace, so a scanned " ABC123 " is passed on as
				// "ABC123".
				bundle.putCharSequence("Code", code.trim());
				ManbuConfig.Logout(context, bundle);
			} else {
				showToast(false, R.string.tips_scan_barcode_fail);
			}
		} else {
			showToast(false, R.string.tips_scan_barcode_fail);
		}
	}
}

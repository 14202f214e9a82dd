/*
 * Shows a feedback form with content and contact fields under a title bar whose settings button is
 * hidden. Submitting checks that both fields hold text, then shows a success toast and clears
 * them, or else shows an empty-input toast. The return button finishes the screen only when it is
 * not first in the application's shared activity list, while exitSystem finishes the listed
 * activities, resets the login flag and cookies in config and ends the process.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;

/*
 * 投诉与建议
 */
public class FeedBackActivity extends BaseActivity {

	private EditText editText_contact;
	private TextView textView = null;
	private ImageButton imageButton = null;
	private ImageButton imageButton_return = null;
	private Button button = null;
	private EditText editText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		textView = (TextView) findViewById(R.id.textView_title);
		textView.setText(getResources().getString(R.string.feedback));
		imageButton = (ImageButton) findViewById(R.id.imageButton_setting);
		imageButton.setVisibility(View.GONE);
		imageButton_return = (ImageButton) findViewById(R.id.imageButton_return);

		button = (Button) findViewById(R.id.submit_button);
		editText = (EditText) findViewById(R.id.feedback_content_edit);
		editText_contact = (EditText) findViewById(R.id.feedback_contact_edit);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes only when both the content and the contact text are non-empty. For
				// example, content "slow GPS" with an empty contact shows the feedback_isnull
				// toast and keeps the typed text.
				if (!editText.getText().toString().equals("")&&editText.getText().toString()!=null&&!editText_contact.getText().toString().equals("")&&editText.getText().toString()!=null) {
					Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					editText.setText("");
					editText_contact.setText("");
					
				}else {
					Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.feedback_isnull), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		imageButton_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnBefore();
				
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void registerListeners() {

	}

	@Override
	protected void exitSystem() {
		// 清空缓存数据
		ManbuApplication.chache.clear();

		// Finishes and drops the entries other than this activity from the front of the shared list,
		// stopping when one entry is left or when this activity is no longer listed.
		while (ManbuApplication.activityList.size() > 1 && ManbuApplication.activityList.contains(this)) {
			// Picks index 1 when context heads the list and index 0 otherwise, so context is not
			// picked while it is at either of those places. For example, [A, context, B] finishes
			// A, which leaves [context, B]; then B is finished, which leaves one entry and ends
			// the loop.
			Activity activity = ManbuApplication.activityList.get(ManbuApplication.activityList.get(0) == context ? 1 : 0);
			if (null != activity && false == activity.equals(context)) {
				activity.finish();
			}
			ManbuApplication.activityList.remove(activity);
		}

		ManbuConfig.putInConfig(context, "hasLogined", "False");
		ManbuApplication.activityList.remove(context);
		
		//清除cookies
        ManbuConfig.putInConfig(context, "cookies", null);
        
		// System.exit(0) below terminates the process, so every clean-up step has to come before
		// it.
		context.finish();

		context = null;

		System.exit(0);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 点击返回按钮后执行的动作
	 */
	protected void returnBefore() {
		// 获取该activity在栈中的位置
		int positionInListStack = ManbuApplication.activityList.indexOf(this);
		// indexOf gives -1 when this activity is not listed, so neither an unlisted activity nor
		// the first entry is finished here; the back key in onBackPressed finishes regardless.
		if (0 < positionInListStack) {
			finish();
		}
	}

}

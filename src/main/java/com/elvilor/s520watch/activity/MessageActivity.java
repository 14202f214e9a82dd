/*
 * Activity subclass whose view setup and listener registration hooks are empty.
 */
package com.elvilor.s520watch.activity;

public class MessageActivity extends BaseActivity {

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void registerListeners() {
		
	}

}

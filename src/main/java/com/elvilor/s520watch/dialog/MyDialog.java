/*
 * AlertDialog subclass that adds nothing; its constructor only passes the context up.
 */
package com.elvilor.s520watch.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MyDialog extends AlertDialog {

	public MyDialog(Context context) {
		super(context);
	}

}

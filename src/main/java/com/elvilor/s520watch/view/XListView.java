package com.elvilor.s520watch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose pull-down refresh and pull-up loading can be switched off. The message list
 * turns both off, so it behaves as a plain list.
 */
public class XListView extends ListView {

	private boolean pullLoadEnable, pullRefreshEnable;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}
}

// Stand-in for the pull-to-refresh library's expandable list view: a plain ExpandableListView.
package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullableExpandableListView extends ExpandableListView {

	public PullableExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

// Stand-in for the pull-to-refresh library's layout: it holds a list (from its layout); a drag down
// at the list's top calls onRefresh, a drag up at its bottom onLoadMore, with a spinner until it ends.
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/** How far (dp) a drag must go. */
	private static final int PULL_DP = 60;

	private OnRefreshListener listener;
	private AbsListView list;
	private View head;
	private View foot;
	private float downY;
	private boolean atTop;
	private boolean atBottom;
	private boolean busy;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				list = (AbsListView) getChildAt(i);
			}
		}
		head = addSpinner(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		foot = addSpinner(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	private View addSpinner(int gravity) {
		View spinner = new ProgressBar(getContext());
		spinner.setVisibility(GONE);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
		return spinner;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			atTop = list == null || !list.canScrollList(-1);
			atBottom = list == null || !list.canScrollList(1);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !busy) {
			float dy = ev.getY() - downY;
			float min = PULL_DP * getResources().getDisplayMetrics().density;
			if (dy > min && atTop) {
				busy = true;
				head.setVisibility(VISIBLE);
				listener.onRefresh(this);
			} else if (-dy > min && atBottom) {
				busy = true;
				foot.setVisibility(VISIBLE);
				listener.onLoadMore(this);
			}
		}
		// Every event still goes on to the list, which scrolls as usual, while the library moves
		// the content with the finger during a pull.
		return super.dispatchTouchEvent(ev);
	}

	/** Ends a refresh; result 0 succeeded, 1 failed (not shown). */
	public void refreshFinish(int result) {
		busy = false;
		head.setVisibility(GONE);
	}

	/** Ends a load-more; result 0 succeeded, 1 failed (not shown). */
	public void loadmoreFinish(int result) {
		busy = false;
		foot.setVisibility(GONE);
	}
}

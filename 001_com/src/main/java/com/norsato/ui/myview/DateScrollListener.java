package com.norsato.ui.myview;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

/**
 * When a DateView list goes idle, adds dateView.halfVisibleRows to the first visible position and
 * passes the list and that position to DateView.selectItem.
 */
final class DateScrollListener implements OnScrollListener {
	DateScrollListener(DateView dateView) {
		this.dateView = dateView;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Touch scrolling and flings are ignored. Only the idle state triggers this call.
			int position = absListView.getFirstVisiblePosition() + dateView.halfVisibleRows;
			dateView.selectItem((ListView) absListView, position);
			break;
		}
	}

	final DateView dateView;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount	, int totalItemCount) {
	}
}

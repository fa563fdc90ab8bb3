/*
 * When scrolling stops with the last row visible, shows the footer and clicks its button to load
 * more; the per-frame onScroll does nothing.
 */
package com.norsato.zhongyun.ui;

import android.widget.AbsListView;

final class CoachMessageScrollListener implements AbsListView.OnScrollListener {
	final CoachMessageActivity activity;

	CoachMessageScrollListener(CoachMessageActivity coachMessageActivity) {
		activity = coachMessageActivity;
	}

	@Override
	public final void onScroll(AbsListView view, int first, int visibleCount,
			int totalCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Resting at the top does nothing, and because this comes first, a list short enough
			// to show row 0 and its last row together never loads more here.
			if (view.getFirstVisiblePosition() == 0) {
			} else if (view.getLastVisiblePosition() == view.getAdapter()
					.getCount() - 1) {
                CoachMessageActivity.showViews(activity.footerView);
                activity.footerButton.performClick();
			}
		}
	}
}

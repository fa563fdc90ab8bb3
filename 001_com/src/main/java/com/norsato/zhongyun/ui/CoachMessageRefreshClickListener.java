/*
 * On click, loads the next page of coaches, but only while more pages remain and no load is
 * running.
 */
package com.norsato.zhongyun.ui;

import android.view.View;

final class CoachMessageRefreshClickListener implements View.OnClickListener {
	final CoachMessageActivity activity;

	CoachMessageRefreshClickListener(CoachMessageActivity coachMessageActivity) {
		activity = coachMessageActivity;
	}

	@Override
	public final void onClick(View view) {
		if (activity.hasMore && !activity.loading) {
			// The page number goes up before the task is built, so setPage gets the next page,
			// e.g. 1 becomes 2.
			activity.pageNo++;
			activity.new QueryCoachTask(activity).setPage(activity.pageNo).execute(activity.coachQuery.getStartStation(),
                    activity.coachQuery.getEndStation());
		}
	}
}

/*
 * Applies coach list updates by message code: 11 reloads the adapter, 12 and 13 mark the time or
 * price sort control. Other codes are ignored.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 长途查询结果的异步更新
 *
 */
final class CoachMessageHandler extends Handler {
	final CoachMessageActivity activity;

	CoachMessageHandler(CoachMessageActivity coachMessageActivity) {
		activity = coachMessageActivity;
	}

	@Override
	public final void handleMessage(Message message) {
		// Code 11 follows a sort done in place, so the sorted list replaces the rows shown.
		if (message.what == 11) {
			activity.adapter.replaceCoaches(activity.coaches);
        } else if (message.what == 12) {
			// selectSortView takes the selected view and arrow first, then the other pair; code 12
			// puts time first.
			CoachMessageActivity.selectSortView(activity.timeSortView, activity.timeSortArrow, activity.priceSortView, activity.priceSortArrow);
		} else if (message.what == 13) {
			// Code 13 swaps the pairs, so price becomes the selected control.
			CoachMessageActivity.selectSortView(activity.priceSortView, activity.priceSortArrow, activity.timeSortView, activity.timeSortArrow);
		}
	}
}

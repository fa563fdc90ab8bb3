package com.norsato.zhongyun.ui;

import android.widget.TextView;

import com.norsato.ui.app.CalendarView;

import java.util.Date;

/**
 * Days that cannot be picked (before today) are shown in opaque light grey and cannot be clicked.
 * Other days are left unchanged.
 */
final class DatePickDayStyler implements CalendarView.DayBinder {
	final DatePickActivity activity;
	DatePickDayStyler(DatePickActivity datePickActivity) {
		activity = datePickActivity;
	}

	@Override
	public final void bindDay(Date date, TextView textView) {
		if (!DatePickActivity.isSelectable(activity, date)) {
            textView.setTextColor(0xffcccccc);
            textView.setClickable(false);
        }
	}
}

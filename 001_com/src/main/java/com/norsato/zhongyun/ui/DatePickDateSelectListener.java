/*
 * On a calendar pick, replaces earlier marks with one 去程 mark on that date, stores it as the
 * departure date, updates the label and returns the choice.
 */
package com.norsato.zhongyun.ui;

import com.norsato.ui.app.CalendarView;

import java.util.Date;

final class DatePickDateSelectListener implements CalendarView.DateSelectListener {
	final DatePickActivity activity;

	DatePickDateSelectListener(DatePickActivity datePickActivity) {
		activity = datePickActivity;
	}

	@Override
	public final void onDateSelected(Date date) {
		// Clearing first keeps only one date marked.
		activity.calendarView.clearMarks();
		// Stored before formatDate reads it for the label.
		activity.departDate = date;

		activity.calendarView.addMark(date, activity.mainColor, "去程");
		activity.goRadio.setText("去程时间" + DatePickActivity.formatDate(activity.departDate));
		// The calendar is redrawn before returnSelectedDate hands the choice on.
		activity.calendarView.notifyChanged();

		DatePickActivity.returnSelectedDate(activity);
	}
}

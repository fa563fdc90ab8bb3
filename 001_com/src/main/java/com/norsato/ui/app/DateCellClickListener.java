/*
 * Handles clicks on day cells: it parses the cell's tag with the calendar's date format into
 * pickedDate and reports that date to the date listener. When the date's month differs from the
 * month tagged on the page layout, it moves the calendar to the date after 1.5 seconds.
 */
package com.norsato.ui.app;

import android.view.View;
import android.widget.LinearLayout;

import com.norsato.tern.cache.CacheUtils;

import java.text.ParseException;

final class DateCellClickListener implements View.OnClickListener {
	
	@Override
	public final void onClick(View view) {
 		// Without a date listener the click is ignored and pickedDate keeps its old value.
 		if (calendarView.dateListener != null)
			try {
				String dateText = CacheUtils.toText(view.getTag());
				calendarView.pickedDate = calendarView.dateFormat.parse(dateText);
				// getMonth is 0-based, so pickedMonth is 1-based. Without a parsable tag the fallback is
				// the 0-based month, which always differs from pickedMonth.
				int shownMonth = CacheUtils.parseIntOrDefault(CacheUtils
					.toText(monthLayout.getTag()), calendarView.pickedDate.getMonth());
				int pickedMonth = calendarView.pickedDate.getMonth() + 1;
				calendarView.dateListener.onDateSelected(calendarView.pickedDate);
				// Example: page tag "3" with an April date gives 4 against 3, so the delayed move
				// is posted.
				if (pickedMonth != shownMonth) 
					calendarView.viewPager.postDelayed(new DateSelectRunnable(this), 1500L);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	}
	
	DateCellClickListener(CalendarView calendarview, LinearLayout linearlayout) {
		calendarView = calendarview;
		monthLayout = linearlayout;
	}
	
	final CalendarView calendarView;
	private final LinearLayout monthLayout;
}

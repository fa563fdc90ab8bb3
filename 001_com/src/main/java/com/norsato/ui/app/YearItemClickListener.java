/*
 * While the calendar is interactive, a click hides its panel and jumps the pager, without
 * animation, to a page inside the current block of twelve.
 */
package com.norsato.ui.app;

import android.view.View;

import com.norsato.tern.cache.CacheUtils;

final class YearItemClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (calendarView.interactive) {
			calendarView.hidePanel();
			// Example: current page 27 and tag "4" give 4 + 27/12*12 = 28; an unparsable tag gives
			// 24.
			int page = CacheUtils.parseIntOrDefault(
					CacheUtils.toText(view.getTag()), 0)
					+ calendarView.viewPager
							.getCurrentItem()
					/ 12 * 12;
			calendarView.viewPager.setCurrentItem(
					page, false);
		}
	}

	YearItemClickListener(CalendarView calendarview) {
		calendarView = calendarview;
	}

	final CalendarView calendarView;
}

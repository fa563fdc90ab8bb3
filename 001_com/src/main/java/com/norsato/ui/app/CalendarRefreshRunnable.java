/*
 * Wraps the call that binds one page layout into the calendar, so the binding can be posted and
 * run later rather than at once.
 */
package com.norsato.ui.app;

import android.widget.LinearLayout;

final class CalendarRefreshRunnable implements Runnable {
    
    @Override
    public final void run() {
        calendarView.bindPage(layout);
    }
    
    CalendarRefreshRunnable(CalendarView calendarview, LinearLayout linearlayout) {
        calendarView = calendarview;
        layout = linearlayout;
    }
    
    final CalendarView calendarView;
    private final LinearLayout layout;
}

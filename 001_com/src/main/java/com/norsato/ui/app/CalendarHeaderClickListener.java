/*
 * Opens the calendar's picker panel when its header is clicked, but only while the calendar's
 * interactive flag is set.
 */
package com.norsato.ui.app;

import android.view.View;

final class CalendarHeaderClickListener implements View.OnClickListener {
    
    @Override
    public final void onClick(View view) {
        if (calendarView.interactive) {
            calendarView.showPanel();
        }
    }
    
    CalendarHeaderClickListener(CalendarView calendarview) {
        calendarView = calendarview;
    }
    
    final CalendarView calendarView;
}

package com.norsato.ui.app;

final class DateSelectRunnable implements Runnable {
    
    @Override
    public final void run() {
        // pickedDate is read when this runs, so a newer click within the delay wins.
        listener.calendarView.goToDate(listener.calendarView.pickedDate);
    }
    
    DateSelectRunnable(DateCellClickListener datecellclicklistener) {
        listener = datecellclicklistener;
    }
    
    final DateCellClickListener listener;
}

package com.norsato.ui.app;

import android.view.View;
import android.view.animation.Animation;

final class CalendarAnimationListener implements Animation.AnimationListener {
    
    /**
     * The panel is made visible at the start, so it shows while animating. The calendar takes
     * touches again only after the animation ends.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        calendarView.pickerPanel.setVisibility(View.VISIBLE);
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {}
    
    @Override
    public final void onAnimationEnd(Animation animation) {
        calendarView.onPanelAnimationEnd();
    }
    
    CalendarAnimationListener(CalendarView calendarview) {
        calendarView = calendarview;
    }
    
    final CalendarView calendarView;
}

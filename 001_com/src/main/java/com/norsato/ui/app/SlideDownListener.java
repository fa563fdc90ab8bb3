/*
 * Acts only when the month picker's slide-down animation ends; start and repeat events do nothing.
 */
package com.norsato.ui.app;

import android.view.View;
import android.view.animation.Animation;

/**
 * The slide-down twin of CalendarAnimationListener: the month picker is hidden once it has slid
 * out.
 */
final class SlideDownListener implements Animation.AnimationListener {

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        calendarView.pickerPanel.setVisibility(View.GONE);
        // The panel is hidden first, so CalendarView's onPanelAnimationEnd already finds it gone.
        calendarView.onPanelAnimationEnd();
    }

    SlideDownListener(CalendarView calendarview) {
        calendarView = calendarview;
    }

    final CalendarView calendarView;
}

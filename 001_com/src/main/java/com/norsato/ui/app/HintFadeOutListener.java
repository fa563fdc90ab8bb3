/*
 * Acts only when the hint's fade-out ends, writing two CalendarView fields directly; start and
 * repeat events are ignored.
 */
package com.norsato.ui.app;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the swipe hint once it has faded out, and lets the calendar take touches again.
 */
final class HintFadeOutListener implements Animation.AnimationListener {

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        calendarView.overlayHint.setVisibility(View.GONE);
        // Set only after the hint is gone, so touches don't reach the calendar while the hint is
        // still on screen.
        calendarView.interactive = true;
    }

    HintFadeOutListener(CalendarView calendarview) {
        calendarView = calendarview;
    }

    final CalendarView calendarView;
}

/*
 * Sets the calendar up around the current departure date, then slides it in from the left.
 */
package com.norsato.zhongyun.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norsato.zhongyun.R;

final class DatePickSlideInTask implements Runnable {
	final DatePickActivity activity;

	DatePickSlideInTask(DatePickActivity datePickActivity) {
		activity = datePickActivity;
	}

	@Override
	public final void run() {
        // Setup comes before the animation, so the view moves in with its content in place.
        activity.calendarView.setup(activity.fragmentManager, activity.departDate);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in);
        // The 300 ms set here replaces the duration declared in the animation resource.
        animation.setDuration(300);
        activity.calendarView.startAnimation(animation);
	}
}

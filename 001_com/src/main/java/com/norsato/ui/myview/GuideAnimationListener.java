package com.norsato.ui.myview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * Shows guideView.detailView as soon as the animation starts, so it is visible while the animation
 * plays. Hides the guide when the animation ends.
 */
final class GuideAnimationListener implements AnimationListener {
	final GuideView guideView;

	GuideAnimationListener(GuideView view) {
		this.guideView = view;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		guideView.detailView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		guideView.setVisibility(View.GONE);
	}

}

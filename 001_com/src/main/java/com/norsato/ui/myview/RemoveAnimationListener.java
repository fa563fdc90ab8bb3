/*
 * Holds the ImagePreviousView and the item view being animated; when the animation ends it starts
 * a new inner RemoveItemTask of that ImagePreviousView with the view as argument.
 */
package com.norsato.ui.myview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * When the shrink animation of an item ends, removes that item through a RemoveItemTask.
 */
final class RemoveAnimationListener implements AnimationListener {
	final ImagePreviousView previousView;
	final View view;

	RemoveAnimationListener(ImagePreviousView previousView, View view) {
		this.previousView = previousView;
		this.view = view;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Removal waits for the end callback, so the item stays on screen for the whole animation.
		previousView.new RemoveItemTask().execute(view);
	}
}

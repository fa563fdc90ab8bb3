package com.norsato.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.norsato.tern.cache.CacheUtils;

/**
 * 预览图片集合控件
 */
public class ImagePreviousView extends HorizontalScrollView implements View.OnClickListener,
		OnLongClickListener {
	public interface ShakeListener {
	}

	public interface DeleteListener {
	}

	/**
	 * Waits 10ms on a background thread, then removes the item on the UI thread in onPostExecute.
	 * Shaking stops once the container is empty.
	 */
	final class RemoveItemTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object... args) {
			return delayAndGet((View[]) args);
		}

		private View delayAndGet(View... args) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return args[0];
		}

		@Override
		protected final void onPostExecute(Object view) {
			container.removeView((View) view);
			if (container.getChildCount() == 0) {
				shaking = false;
			}
		}
	}

	private final String deleteTag = "del";
	private final String shakeTag = "shake";
	private Resources resources;
	private ViewGroup container;
	private RotateAnimation shakeAnimation;
	private boolean shaking;
	private int viewId; // 本控件的id
	private Activity activity;
	private DeleteListener deleteListener;
	private ShakeListener shakeListener;

	public ImagePreviousView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		activity = (Activity) context;
		resources = activity.getResources();
		viewId = getId();
		// An id is required; a view without android:id fails here.
		if (viewId == NO_ID) {
			throw new NullPointerException("该控件必须设置id");
		}

		// Rotates ±1 degree about the centre; CycleInterpolator(2) gives two swings every 300ms,
		// repeated until cleared.
		shakeAnimation = new RotateAnimation(-1, 1, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		shakeAnimation.setInterpolator(new CycleInterpolator(2));
		shakeAnimation.setDuration(300);
		shakeAnimation.setRepeatCount(Animation.INFINITE);
		setHorizontalScrollBarEnabled(false);

		// All items go into this one row, because HorizontalScrollView accepts only a single
		// direct child.
		LinearLayout linear = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setLayoutParams(lp);
		container = linear;
		addView(container);
	}

	private synchronized void animateRemove(View v) {
		// The shake is cleared first so the shrink animation replaces it; fillAfter keeps the item
		// collapsed until it is removed.
		v.clearAnimation();
		ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new RemoveAnimationListener(this, v));
		v.setAnimation(animation);
	}

	@Override
	synchronized public void onClick(View v) {
		String tag = CacheUtils.toText(v.getTag());
		if (deleteTag.equals(tag)) {
			// The delete control sits inside an item, so its parent is the item that gets removed.
			View childView = (View) v.getParent();
			indexInContainer(childView);
			animateRemove(childView);
			if (deleteListener != null) {
				getId();
			}
		} else if (!shaking && shakeTag.equals(tag) && shakeListener != null) {
			indexInContainer(v);
		}
	}

	private synchronized int indexInContainer(View view) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) == view) {
				return i;
			}
		}

		// Returns -1 when the view is not a direct child.
		return -1;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click follows on release.
		if (!shaking && shakeTag.equals(CacheUtils.toText(v.getTag()))) {
			startShaking();
			return true;
		}

		return false;
	}

	private synchronized void startShaking() {
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			((ViewGroup) v).getChildAt(1).setVisibility(VISIBLE);
			v.startAnimation(shakeAnimation);
		}
		// This stays true until RemoveItemTask empties the container.
		shaking = true;
	}
}

/*
 * Lets a swipe from the left edge drag the parent view aside and close the screen.
 * onInterceptTouchEvent records where the touch went down and claims a gesture that moves sideways
 * by more than the touch slop while its vertical move stays below the slop. onTouchEvent then
 * scrolls the parent's content by each finger delta. On release a Scroller slides the parent
 * either fully out or back to zero, and computeScroll drives that scroll frame by frame and calls
 * the slide-out listener once a slide-out ends.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Swipe-to-close container. A rightward horizontal drag that starts within 30px of the left edge
 * scrolls the parent view. Releasing past 30% of the width slides it out and, by default, finishes
 * the Activity.
 */
public class SlidingLayout extends RelativeLayout {

	public interface OnSlideOutListener {
		void onSlideOut();
	}

	/**
	 * Measured in pixels, not dp.
	 */
	private static final int DRAG_EDGE_WIDTH = 30;
	/**
	 * Vertical distance in pixels a move must cover before the soft keyboard is hidden; it equals
	 * the edge width.
	 */
	private static final int KEYBOARD_HIDE_DISTANCE = DRAG_EDGE_WIDTH;

	Activity activity;	
	InputMethodManager inputManager;
	
	private Context context;
	private Scroller scroller;
	private AlphaAnimation hideAnimation;
	private AlphaAnimation showAnimation;

	private int touchSlop;
	private int downX;
	private int downY;
	private int lastX;

	private int animationDuration = 400;
	private int contentWidth;
	private ViewGroup contentView;

	private boolean horizontalDragging;  //是否可拖拽视图
	private boolean finishPending;
	private boolean keyboardHideEnabled;

	/**
	 * Default slide-out action: finishes the Activity that was passed in as the context.
	 */
	private OnSlideOutListener finishListener = new OnSlideOutListener() {
		@Override
		public final void onSlideOut() {
			activity.finish();
		}
	};
	private OnSlideOutListener listener;

	public SlidingLayout(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public SlidingLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		this.context = context;
		// Throws ClassCastException unless the context is an Activity.
		activity = (Activity) this.context;
		
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		listener = finishListener;
		//键盘监听
		inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int moveY;
		int moveX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Down position in raw screen coordinates; both touch handlers measure from it.
			downY = moveY = (int) ev.getRawY();
			downX = moveX = (int) ev.getRawX();
			lastX = moveX;
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = (int) ev.getRawX();
			moveY = (int) ev.getRawY();
			//当输入框输入结束，点击其他区域，键盘隐藏
			if (keyboardHideEnabled && (activity.getCurrentFocus() instanceof EditText)
					&& (Math.abs(downY - moveY) > KEYBOARD_HIDE_DISTANCE)) {
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
			// The gesture stays with the children when it began outside the edge strip, moved
			// sideways by no more than the slop, or moved vertically by the slop or more.
			if (isTouchOutsideDragEdge() || (Math.abs(moveX - downX) <= touchSlop)
					|| (Math.abs((int) ev.getRawY() - downY) >= touchSlop)) {
				break;
			}
			// Dims the layout to 85% alpha as the drag is claimed.
			fadeOut();
			return true;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (isTouchOutsideDragEdge()) {
				return true;
			}
			int moveX = (int) event.getRawX();
			// deltaX is the previous X minus the current one, so a rightward move gives a negative
			// delta and scrollBy moves the content right, to a negative scrollX.
			int deltaX = lastX - moveX;
			lastX = moveX;
			if ((Math.abs(moveX - downX) > touchSlop)
					&& (Math.abs((int) event.getRawY() - downY) < touchSlop)) {
				horizontalDragging = true;
			}
			//水平拖动且向右移动时，内容视图跟随手指滚动
			if (moveX - downX >= 0 && horizontalDragging)
				contentView.scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			if (isTouchOutsideDragEdge()) {
				return true;
			}
			horizontalDragging = false;
			// Example: with width 1000, scrollX -350 is past -300, so the content slides out;
			// scrollX -200 springs back instead.
			if (contentView.getScrollX() <= (-contentWidth * 0.3)) {
				finishPending = true;
				// Scrolls by -(contentWidth + scrollX) + 1 and ends at 1 - contentWidth; from -350
				// with width 1000 the delta is -649 and the scroll ends at -999.
				deltaX = contentWidth + contentView.getScrollX();
				scroller.startScroll(contentView.getScrollX(), 0, -deltaX + 1,
						0, animationDuration);
				postInvalidate();
				break;
			}
			// Below the threshold the content scrolls back to 0 and alpha returns to full.
			resetContent();
			fadeIn();
			finishPending = false;
			break;
		default:
			break;
		}
		// Every event is consumed, including moves that began outside the edge strip.
		return true;
	}

	/** True when the touch went down right of the left edge's 30px, where no drag starts. */
	private boolean isTouchOutsideDragEdge() {
		return this.downX > DRAG_EDGE_WIDTH;
	}

	private synchronized void fadeIn() {
		// Built once and then reused; fill-after keeps the final alpha after the animation ends.
		if (showAnimation == null) {
			showAnimation = new AlphaAnimation(0.85F, 1.0F);
			showAnimation.setDuration(animationDuration);
			showAnimation.setFillAfter(true);
		}
		startAnimation(showAnimation);
	}

	private synchronized void fadeOut() {
		if (hideAnimation == null) {
			hideAnimation = new AlphaAnimation(1.0F, 0.85F);
			hideAnimation.setDuration(animationDuration);
			hideAnimation.setFillAfter(true);
		}
		startAnimation(hideAnimation);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			// The view that scrolls is the parent, while contentWidth is this layout's own width;
			// both are taken only when the layout bounds change.
			contentView = ((ViewGroup) getParent());
			contentWidth = getWidth();
		}
	}

	private void resetContent() {
		fadeIn();
		// Scrolls from the current scrollX back to 0 over animationDuration milliseconds.
		int deltaX = -contentView.getScrollX();
		scroller.startScroll(contentView.getScrollX(), 0, deltaX, 0,
				animationDuration);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame moves the parent to the current offset and posts
		// another redraw to get the next frame.
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			contentView.scrollTo(x, y);
			postInvalidate();
			// When a slide-out scroll ends the listener runs; with no listener set, the content
			// springs back instead.
			if ((scroller.isFinished()) && (finishPending)) {
				if (listener != null)
					listener.onSlideOut();
				else {
					resetContent();
					finishPending = false;
				}
			}
		}
	}
}

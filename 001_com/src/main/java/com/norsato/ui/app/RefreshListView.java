/*
 * Puts a pull-down header above a ListView and runs pull-to-refresh from touches on that list. The
 * header hides behind a negative top margin. While the list sits at its top, onTouch sets that
 * margin to a third of the drag and switches state between 0 (pull) and STATE_RELEASE, and
 * updateHeader redraws the text and arrow when the state changes. On release a RefreshRunnable
 * thread is started with scrollAction, and the stepping methods post margin updates to the handler
 * instead of moving the header themselves. onInterceptTouchEvent separately flags a fast rightward
 * swipe.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsato.zhongyun.R;

public class RefreshListView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {
	private final int STATE_RELEASE = 1;// 下拉距离足够，松开将执行刷新操作
	private final int STATE_LOADING = 2;// 松开后，正在刷新中
	private final int STATE_DONE = 3;// 刷新完毕，头部回弹恢复
	private LayoutInflater inflater;
	private SharedPreferences prefs;
	/**
	 * Never reassigned in this class, so updateHeader always reads the key "updated_at-1".
	 */
	private int updateKeySuffix = -1;// 读取更新时间所用key的后缀
	View headerView;
	private float touchStartY;// 滑动前大致y坐标
	private float touchStartX;// 滑动前大致x坐标
	private float currentX;
	private RotateAnimation rotateAnim;
	private TextView descriptionText;
	private TextView updatedAtText;
	private ImageView loadingIcon;
	private ImageView arrowIcon;
	private ProgressBar loadMoreProgress;
	private TextView loadMoreText; // 加载更多的提示文字
	int state = STATE_DONE;// 当前状态，0表示下拉中
	private int previousState = state;// 前一次状态
	
	private boolean atTop;// 列表是否处于顶部，可以下拉
	
	int scrollAction;// 松开后要执行的操作
	private boolean loadingMore = false;
	private String updatedAt;
	private int touchSlop;// 系统认定为滑动的最小距离
	/**
	 * Minus 60 dp in pixels: a top margin at or below it means the header is hidden, and 0 means
	 * it is fully shown.
	 */
	int hiddenMargin;
	MarginLayoutParams headerParams; 
	ListView listView;
	boolean isHorizontalSwipe = false;
	private View footerView;
	
	Handler handler = new RefreshHandler(this);
	OnRefreshListener refreshListener;// 下拉刷新的监听器
	private OnLoadMoreListener loadMoreListener;
	private VelocityTracker mVelocityTracker;
	/**
	 * At most one scroll thread runs: startScrollThread ignores requests while this thread is
	 * alive, and it sets scrollAction before starting a new one.
	 */
	private Thread refreshThread;
	private View msgView;
	private TextView msgText;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		msgView = inflater.inflate(R.layout.pull_to_refresh_msg, null);
		msgText =(TextView) msgView.findViewById(R.id.tv_msg);
	
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		headerView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh, null, true);
		loadingIcon = (ImageView) headerView.findViewById(R.id.iv_loading);
		arrowIcon = (ImageView) headerView.findViewById(R.id.arrow);
		rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.setDuration(1000);
		rotateAnim.setRepeatCount(Animation.INFINITE);
		descriptionText = (TextView) headerView.findViewById(R.id.description);
		updatedAtText = (TextView) headerView.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		updatedAtText.setText("");

		setOrientation(VERTICAL);
		addView(headerView, 0);
		hiddenMargin = -AppUtil.dpToPx(context.getResources()
				.getDisplayMetrics(), 60);
		headerParams = (MarginLayoutParams) headerView
				.getLayoutParams();
		headerParams.topMargin = hiddenMargin;
		headerView.setLayoutParams(headerParams);
	}

	/**
	 * Never takes the gesture, except ACTION_UP after a flagged swipe when a refresh listener is
	 * set. The velocity tracker is filled only in onTouch and is recycled here at the end of each
	 * gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = ev.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			if(mVelocityTracker != null){
				mVelocityTracker.recycle();
			}
			mVelocityTracker = null;
			if(isHorizontalSwipe && refreshListener != null){
				intercept = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = ev.getRawX();
			int moveX = (int) (currentX - touchStartX);

			int velocityX = 0;
			if (mVelocityTracker == null) {
				velocityX = 0;
			} else {
				mVelocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) mVelocityTracker
						.getXVelocity();
				velocityX = Math.abs(velocityX);
			}
			// Example: a 200 px drag to the right at 1500 px/s sets the flag. A leftward drag has
			// a negative moveX and never sets it, whatever its speed, and without a tracker the
			// velocity is 0.
			if (moveX > 150 && velocityX > 1000) {
				isHorizontalSwipe = true;
			} else {
				isHorizontalSwipe = false;
			}
			break;
		}
		return intercept;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// 获取第一个可见的子view 也就是屏幕上显示的第listview的item的第一个子view
		if(state == STATE_LOADING){
			atTop = false;
		}else{
			View topChildView = listView.getChildAt(0);
			if (topChildView != null) {
				// 列表已滚动到顶部时可以下拉
				if (listView.getFirstVisiblePosition() == 0
						&& topChildView.getTop() == 0) {
					if (!atTop) {
						touchStartY = event.getRawY();
					}
					atTop = true;
				} else {
					// 列表不在顶部时，隐藏头部
					if (headerParams.topMargin != hiddenMargin) {
						headerParams.topMargin = hiddenMargin;
						headerView.setLayoutParams(headerParams);
					}
					atTop = false;
				}
			} else {
				// 列表没有子项时也允许下拉
				atTop = true;
			}
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		if (!atTop) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = event.getRawY();
			touchStartX = event.getRawX();
			isHorizontalSwipe = false;
			break;
		// Up, cancel and other actions end a pull. From STATE_RELEASE the scroll thread gets
		// STATE_DONE as scrollAction, and from 0 it gets STATE_RELEASE; the loading and done
		// states start nothing.
		default:
			if (state == STATE_RELEASE)
				startScrollThread(STATE_DONE);
			else if (state == 0) {
				startScrollThread(STATE_RELEASE);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int) (event.getRawY() - touchStartY);
			// Since touchSlop is positive, any upward drag, or a drag shorter than the slop,
			// leaves the event to the list.
			if ((moveY <= 0 && headerParams.topMargin <= hiddenMargin)
					|| moveY < touchSlop) {
				return false;
			}
			// 当前的状态不为刷新时的状态，则手动滚动设置
			if (state != STATE_LOADING) {
				// The state comes from the margin before this move changes it, so it lags one
				// event behind.
				if (headerParams.topMargin > 0)
					state = STATE_RELEASE;
				else
					state = 0;
				// Example: with hiddenMargin -120, a 300 px drag gives 300/3 - 120 = -20, so the
				// state stays at pulling. Beyond 360 px the margin turns positive, and the next
				// move sets STATE_RELEASE.
				headerParams.topMargin = moveY / 3 + hiddenMargin;
				headerView.setLayoutParams(headerParams);
			}
			break;
		}
		if (state == 0 || state == STATE_RELEASE) {
			updateHeader();
			previousState = state;
			consumed = true;
		}
		return consumed;
	}

	/**
	 * 根据当前状态更新headerView
	 */
	final void updateHeader() {
		// Redraws only on a state change, so the arrow is not rotated again on every move event.
		if (previousState != state) {
			if (state == 0) {
				descriptionText.setText(R.string.pull_to_refresh);
				stopLoading();
			} else if (state == STATE_RELEASE) {
				descriptionText.setText(R.string.release_to_refresh);
				stopLoading();
			} else if (state == STATE_LOADING) {
				descriptionText.setText(AppUtil.randomTip());
				if (arrowIcon.getVisibility() == View.VISIBLE) {
					arrowIcon.clearAnimation();
					arrowIcon.setVisibility(View.GONE);
				}
				if (loadingIcon.getVisibility() == View.GONE) {
					loadingIcon.setVisibility(View.VISIBLE);

				}
				loadingIcon.startAnimation(rotateAnim);
			}
			updatedAt = prefs.getString("updated_at" + updateKeySuffix,
					"从未更新过");
			updatedAtText.setText("最后更新:" + updatedAt);
		}
	}

	/**
	 * Swaps the loading icon back to the arrow and turns the arrow 180 to 360 degrees for state 0,
	 * or 0 to 180 for STATE_RELEASE, keeping the end angle; other states rotate it 0 to 0. The
	 * pivot is the arrow's center in absolute pixels.
	 */
	private void stopLoading() {
		float fromDegrees = 0;
		float toDegrees = 0;
		loadingIcon.clearAnimation();
		if (arrowIcon.getVisibility() == View.GONE) {
			arrowIcon.setVisibility(View.VISIBLE);
		}
		if (loadingIcon.getVisibility() == View.VISIBLE) {
			loadingIcon.setVisibility(View.GONE);
		}
		float pivotX = arrowIcon.getWidth() / 2f;
		float pivotY = arrowIcon.getHeight() / 2f;
		if (state == 0) {
			fromDegrees = 180;
			toDegrees = 360;
		} else if (state == STATE_RELEASE) {
			fromDegrees = 0;
			toDegrees = 180;
		}
		RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees,
				pivotX, pivotY);
		anim.setDuration(100);
		anim.setFillAfter(true);
		arrowIcon.startAnimation(anim);
		
	}

	/**
	 * 逐步将头部滑至完全显示，然后进入刷新状态
	 */
	void expandHeaderToRefresh() {
		// Moves a local copy of the margin in 6 px steps, sleeping 20 ms per step and posting what
		// 2 with arg1 0. Example: from -30 it posts -24, -18, -12 and -6, then stops at 0, sets
		// STATE_LOADING and posts arg1 1 with margin 0.
		int topMargin = headerParams.topMargin;
		while (true) {
			Message message = handler.obtainMessage();
			message.what = 2;
			topMargin += 6;
			if (topMargin >= 0) {
				break;
			}
			message.arg1 = 0;
			message.arg2 = topMargin;
			handler.sendMessage(message);
			SystemClock.sleep(20L);
		}
		state = STATE_LOADING;
		Message message = handler.obtainMessage();
		message.what = 2;
		message.arg1 = 1;
		message.arg2 = 0;
		handler.sendMessage(message);
	}

	/**
	 * 逐步将拉出过多的头部收回到完全显示，然后进入刷新状态
	 */
	void shrinkHeaderToRefresh() {
		// Follows the same pattern with 12 px steps and what 3. Example: from 30 it posts 18 and
		// 6, stops at -6, and finally posts margin 0 with arg1 1.
		int topMargin = headerParams.topMargin;
		while (true) {
			topMargin -= 12;
			if (topMargin <= 0) {
				break;
			}
			Message message = handler.obtainMessage();
			message.what = 3;
			message.arg1 = 0;
			message.arg2 = topMargin;
			handler.sendMessage(message);
			SystemClock.sleep(20L);
		}
		state = STATE_LOADING;
		Message message = handler.obtainMessage();
		message.what = 3;
		message.arg1 = 1;
		message.arg2 = 0;
		handler.sendMessage(message);
	}

	/**
	 * 逐步将头部收回至完全隐藏
	 */
	void hideHeader() {
		// Steps down 6 px at a time with what 1. On reaching hiddenMargin it sets STATE_DONE and
		// posts hiddenMargin itself, so a step that overshoots still ends exactly hidden. Example:
		// from -10 with hiddenMargin -20 it posts -16, then -20 as the final message.
		int topMargin = headerParams.topMargin;
		while (true) {
			topMargin -= 6;
			if (topMargin <= hiddenMargin) {
				int margin = hiddenMargin;
				state = STATE_DONE;
				Message message = handler.obtainMessage();
				message.what = 1;
				message.arg1 = 1;
				message.arg2 = margin;
				handler.sendMessage(message);
				return;
			}
			Message message = handler.obtainMessage();
			message.what = 1;
			message.arg1 = 0;
			message.arg2 = topMargin;
			handler.sendMessage(message);
			SystemClock.sleep(20L);
		}
	}

	/**
	 * 启动滚动头部的线程
	 * 
	 * @param action
	 *            操作
	 */
	private void startScrollThread(int action) {
		// 线程未在运行时才启动新的滚动线程
		if (refreshThread == null || !refreshThread.isAlive()) {
			scrollAction = action;
			refreshThread = new Thread(new RefreshRunnable(this));
			refreshThread.start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == footerView && loadMoreListener != null && !loadingMore) {
			loadMoreText.setText("正在加载更多");
			loadMoreProgress.setVisibility(View.VISIBLE);
			OnLoadMoreListener listener = loadMoreListener;
			ListView list = listView;
		}
	}

	public interface OnRefreshListener {
	}

	public interface OnLoadMoreListener {
	}
}

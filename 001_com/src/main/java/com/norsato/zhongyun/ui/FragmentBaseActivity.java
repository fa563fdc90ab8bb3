/*
 * Common base for the app's screens. onCreate looks up the application's AppCore, SystemManager
 * and current User, and marks this activity as the current one. Subclasses then call
 * setContentView and after that initHeader to bind the shared header. The base also gives a
 * loading indicator in the header, slide animations for opening and leaving screens, a right swipe
 * that acts as back, statistics logging on resume and pause, and a receiver for
 * "filter_verify_error" that is registered only while the screen is resumed. BaseTask wraps
 * AsyncTask with an optional progress dialog and turns a Boolean result into an onSuccess or
 * onFailure call, which runs only while the activity is still live.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.stat.StatLogger;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.BitmapCache;
import com.norsato.ui.app.NetworkUtils;
import com.norsato.ui.myview.LoadingDialogFactory;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.user.User;

public class FragmentBaseActivity extends FragmentActivity implements
		MessageDialog.OnPositiveClickListener {

	protected AppCore serviceContainer;
	protected OrderRepository ticketService;
	public SystemManager appService;

	protected User currentUser;

	protected SharedPreferences preferences;

	private String titleText = "";
	protected TextView titleView;
	protected ImageButton backButton;
	protected View rightHeadView;

	protected Resources resources;
	protected String defaultLoadingText;
	private ImageView loadingView;
	private Animation loadingAnimation;
	private MessageDialog popupDialog;

	private boolean destroyed = false;

	{
		// Instance initializers run before any constructor body, so the cache is set even though
		// its field is declared further down.
		imageCache = BitmapCache.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getApplication();
		BuyApplication.setCurrentActivity(this);
		preferences = getSharedPreferences("share_value", MODE_PRIVATE);
		serviceContainer = ((BuyApplication) getApplication()).getCore();
		appService = (SystemManager) serviceContainer.getComponent(SystemManager.class);
		currentUser = appService.getUser();
		popupDialog = new MessageDialog(this, null, null);
		// Must come after serviceContainer and appService are assigned above, since it uses both.
		User.initUser(currentUser, serviceContainer, appService);
	}

	{
		// Java allows a blank final field to be given its value in an instance initializer, as
		// done here for loginRequestCode.
		loginRequestCode = 1000;
	}

	protected final void startLoginForResult() {
		startActivityForResult(new Intent(this, LoginActivity.class),
				loginRequestCode);
	}

	protected final boolean isLoggedIn() {
		this.currentUser = appService.getUser();
		// Also refreshes currentUser. A user object alone is not enough: a user for which isChief
		// returns true also counts as not logged in.
		return this.currentUser != null && !this.currentUser.isChief();
	}

	private BitmapCache imageCache;
	public final String TAG = "MYTAG";
	public final String networkHint = "请查看是否开启了网络";
	protected final int loginRequestCode;

	protected final Bitmap loadBitmap(Object key) {
		return this.imageCache.get(key);
	}

	protected final void cacheBitmap(Object key, Bitmap bitmap) {
		// A null key or a null bitmap is ignored without error and nothing is stored.
		if ((key == null) || (bitmap == null))
			return;
		this.imageCache.put(key, bitmap);
	}

	protected final boolean isOffline() {
		return !NetworkUtils.isNetworkAvailable(this);
	}

	private VelocityTracker mVelocityTracker;
	private float downX, moveX;
	private boolean swipedBack;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		BuyApplication.lifeLogger.log(getClass().getName() + ":onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	public final boolean isDestroyed() {
		// Returns true as soon as finish has been called, even before onDestroy runs.
		return isFinishing() || destroyed;
	}

	/**
	 * Needs the content view already set, because it looks up the header views. The title is kept
	 * in titleText so that hideLoading can put it back. rightHeadView is shown only if
	 * getRightHeadView was called earlier.
	 */
	protected final void initHeader(String title) {
		if (rightHeadView != null)
			showViews(rightHeadView);
		
		this.titleText = CacheUtils.toString(title);
		loadingView = ((ImageView) findViewById(R.id.iv_loading));
		titleView = ((TextView) findViewById(R.id.tvHeaderTitle));
		titleView.setText(titleText);
		backButton = ((ImageButton) findViewById(R.id.btnBackOff));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new FragmentBaseBackClickListener(this));
	}

	protected final void refreshUser() {
		this.currentUser = appService.getUser();
	}

	protected final Object getRightHeadView() {
		if (rightHeadView == null)
			rightHeadView = findViewById(R.id.v_headRight);
		return rightHeadView;
	}

	protected final void showLoading(String title) {
		showViews(loadingView);

		// The animation is loaded once and then reused.
		if (loadingAnimation == null)
			loadingAnimation = AnimationUtils.loadAnimation(this,
					R.anim.loading_animation);
		if (!CacheUtils.isEmpty(title))
			titleView.setText(title);

		// Starts the animation only when none is attached, so repeated calls do not restart it.
		if (loadingView.getAnimation() == null)
			loadingView.startAnimation(loadingAnimation);
	}

	protected final void showDefaultLoading() {
		showLoading(null);
	}

	protected final void hideLoading() {
		// Does nothing when no animation is running, so calling hide without an earlier show
		// leaves the title as it is.
		if (loadingView.getAnimation() != null && !isDestroyed()) {
			loadingView.clearAnimation();
			hideViews(loadingView);
			titleView.setText(titleText);
		}
	}

	public final void showToast(String msg) {
		AppUtil.showToast(this, msg, Toast.LENGTH_SHORT);
	}

	protected final void showPopup(CharSequence message) {
		popupDialog.setMessage(message);
		popupDialog.setNegativeListener(null);
		popupDialog.setPositiveListener(this);
		popupDialog.show();
	}

	@Override
	public final void onPositiveClick(MessageDialog dialog) {
	}

	public final DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	protected final void initTicketService() {
		if (ticketService == null)
			ticketService = ((OrderRepository) serviceContainer
					.getComponent(OrderRepository.class));
	}

	private void animateForward() {
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public final void animateBack() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		animateBack();
	}

	protected final boolean isTaskActive(AsyncTask task) {
		return (!task.isCancelled()) && !this.isFinishing()
				&& !this.isDestroyed();
	}

	/**
	 * Unlike showViews, this method does not skip null entries, so every view passed in must be
	 * non-null.
	 */
	public static void hideViews(View... views) {
		for (View view : views)
			view.setVisibility(View.GONE);
	}

	public static void showViews(View... views) {
		for (View view : views)
			if (view != null)
				view.setVisibility(View.VISIBLE);
	}

	@Override
	public void startActivity(Intent intent) {
		startActivityAnimated(intent, false);
	}

	public final void startActivityAnimated(Intent intent, boolean back) {
		// Calls super.startActivity directly, because calling the overridden startActivity would
		// lead back into this method.
		super.startActivity(intent);
		if (back)
			animateBack();
		else
			animateForward();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		animateForward();
	}

	public final void finishWithResult(int resultCode, Intent intent) {
		// With a null intent the one-argument setResult is used, so no data goes back to the
		// caller.
		if (intent != null)
			setResult(resultCode, intent);
		else
			setResult(resultCode);
		finish();
		animateBack();
	}

	@Override
	protected void onResume() {
		this.getApplication();
		BuyApplication.setCurrentActivity(this);
		StatLogger.logEnter(
				this,
				currentUser != null ? currentUser.getKey().getId() : null,
				serviceContainer.getPopularizeChannel());

		super.onResume();
		// Registered in onResume and unregistered in onPause, so the two calls stay paired and the
		// receiver is active only while the screen is in front.
		registerReceiver(verifyErrorReceiver,
				new IntentFilter("filter_verify_error"));
	}

	@Override
	protected void onPause() {
		StatLogger.logLeave(
				this,
				currentUser != null ? currentUser.getKey().getId() : null,
				serviceContainer.getPopularizeChannel());

		super.onPause();
		unregisterReceiver(verifyErrorReceiver);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			swipedBack = false;
			break;
		case MotionEvent.ACTION_UP:
			// The tracker is released at the end of each gesture and obtained again on the next
			// touch event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (swipedBack)
				onBackPressed();
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = event.getRawX();
			// Distance is measured in raw screen x from the down point. For example, a touch down
			// at 100 that moves to 300 gives 200. With an x speed of 1500 pixels per second
			// (computeCurrentVelocity(1000) sets the unit to seconds), swipedBack becomes true.
			// Any later move that fails either test sets it back to false.
			int distance = (int) (moveX - downX);
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = Math.abs((int) mVelocityTracker.getXVelocity());
			// a fast swipe to the right closes the screen when released
			if (distance > 150 && velocity > 1000) {
				swipedBack = true;
				break;
			}
			swipedBack = false;
			break;
		default:
			break;
		}
		// The event is still passed on to the superclass, whether or not a swipe was detected.
		return super.onTouchEvent(event);
	}

	BroadcastReceiver verifyErrorReceiver = new FragmentBaseReceiver(this);

	protected abstract class BaseTask extends AsyncTask {

		protected Dialog progressDialog;
		private boolean showProgress;

		public BaseTask(Activity activity) {
			this(activity, null, false, false);
		}

		public BaseTask(Activity activity, String title, boolean showProgress,
				boolean cancelable) {
			// When showProgress is false, no dialog is created and the field stays false, so
			// onPreExecute and onPostExecute skip their dialog steps. A null title falls back to
			// defaultLoadingText.
			if (showProgress) {
				this.showProgress = showProgress;
				this.progressDialog = LoadingDialogFactory
						.createLoadingDialog(
								activity,
								title == null ? defaultLoadingText : title,
								cancelable, true);
				if (cancelable)
					progressDialog
							.setOnCancelListener(new FragmentBaseCancelListener(this));
				this.progressDialog.setOwnerActivity(activity);
			}
		}

		protected final void onCancel() {
			// cancel(true) allows the background thread to be interrupted.
			super.cancel(true);
		}

		@Override
		protected void onPreExecute() {
			if ((FragmentBaseActivity.this.isTaskActive(this)) && (this.showProgress)
					&& (this.progressDialog != null)
					&& FragmentBaseActivity.this.isTaskActive(this)
					&& !(this.progressDialog.isShowing()))
				this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Every subclass's doInBackground must return a Boolean; any other type makes this
			// cast throw.
			Boolean res = (Boolean) result;
			// The callbacks are skipped when the task was cancelled or the activity is finishing
			// or destroyed, so they can touch views without further checks.
			if (FragmentBaseActivity.this.isTaskActive(this))
				if (res)
					onSuccess();
				else
					onFailure();
			// The dialog is dismissed whether or not a callback ran, unless the activity is
			// already destroyed.
			if (this.showProgress && this.progressDialog != null
					&& !FragmentBaseActivity.this.isDestroyed()) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		}

		protected void onSuccess() {
		}

		protected void onFailure() {
		}
	}

}

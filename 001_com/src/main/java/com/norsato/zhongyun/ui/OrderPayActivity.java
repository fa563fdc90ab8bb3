/*
 * Shows one stored ticket order, lets the user pay for it through one of three payment channels,
 * and then confirms the payment with the server. onCreate loads the order from the local KyOrder
 * store using the key in the "extra_value" extra and fills the detail views. onResume fills them
 * again and, while the order still awaits payment, starts OrderQuery, which replaces the order and
 * posts to refreshHandler. A pay button stores payType and runs PayPrepare, which gets pay info
 * from the order and hands it to the bank plugin, PayThread or WeChat. A "success" result in
 * onActivityResult runs PayStatusCheck, which switches the page to the ticket link. PayCountdown
 * sets expired, which blocks any further pay click.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.timezone.DateUtil;
import com.norsato.tern.NamedId;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.ResultMessage;
import com.norsato.zhongyun.ui.background.AwokeService;
import com.payplugin.PayPluginLauncher;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付页面，支持微信，银联支付
 */
public class OrderPayActivity extends FragmentBaseActivity implements View.OnClickListener {
	/**
	 * onClick stores these ids in payType, and PayPrepare.onSuccess matches payInfo.type against
	 * them to choose the channel.
	 */
	public static final NamedId AliPayId = new NamedId("", 102);
	public static final NamedId UnionPayId = new NamedId("手机银联-示例站", 101);
	public static final NamedId WeChatPayId = new NamedId("", 103);

	private View ticketLayout;
	KyOrder order;
	Coach coach;
	private View payLayout;
	TextView orderTitleView;
	TextView dateView;
	TextView timeView;
	TextView countView;
	TextView amountView;
	TextView stateView;
	private TextView codeView;
	TextView takerNameView;
	TextView takerNumView;
	TextView takerMobileView;
	TextView countdownView;
	PayCountdown countdownTimer;

	private ImageView wxButton;
	private ImageView unionButton;
	private ImageView zhifubaoButton;
	private String orderId;

	/**
	 * Set by onClick right before each PayPrepare runs; PayPrepare reads it on the background
	 * thread.
	 */
	private int payType;
	/**
	 * Set only by PayCountdown.onFinish and never cleared, so once the timer ends, checkExpired
	 * blocks every pay button for the rest of this activity.
	 */
	private boolean expired;
	/**
	 * Set by resetPayState; while it is false and the order is part-paid, the back key shows
	 * confirmation dialog 5 instead of leaving.
	 */
	boolean leaveConfirmed;
	/**
	 * Guards registration so payResultReceiver is registered at most once (on the first WeChat pay
	 * click) and unregistered at most once in onBackPressed.
	 */
	private boolean receiverRegistered = false;
	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_pay);
		initHeader("");
		
		orderTitleView = (TextView) this.findViewById(R.id.order_detail_title);
		dateView = (TextView) this.findViewById(R.id.order_detail_ticket_date);
		timeView = (TextView) this.findViewById(R.id.order_detail_ticket_time);
		
		countView = (TextView) this.findViewById(R.id.order_detail_ticket_num);
		amountView = (TextView) this
				.findViewById(R.id.order_detail_ticket_acount);
		
		stateView = (TextView) this.findViewById(R.id.order_detail_ticket_state);
		codeView = (TextView) this.findViewById(R.id.order_detail_ticket_code);

		takerNameView = (TextView) this
				.findViewById(R.id.order_detail_taker_name);
		takerNumView = (TextView) this
				.findViewById(R.id.order_detail_taker_num);
		takerMobileView = (TextView) this
				.findViewById(R.id.order_detail_taker_mobile);
		countdownView = (TextView) this.findViewById(R.id.order_pay_surptime);

		wxButton = (ImageView) findViewById(R.id.order_pay_wx);
		wxButton.setOnClickListener(this);
		unionButton = (ImageView) findViewById(R.id.order_pay_union);
		unionButton.setOnClickListener(this);
		zhifubaoButton = (ImageView) findViewById(R.id.order_pay_zhifubao);
		zhifubaoButton.setOnClickListener(this);

		payLayout = findViewById(R.id.order_pay_viewpay);

		ticketLayout = findViewById(R.id.order_pay_view_gototicket);
		ticketLayout.setOnClickListener(this);
		initTicketService();

		Intent intent = this.getIntent();
		String orderSn = intent.getStringExtra("extra_value");
		// The key must name an order that is already in the local store, because the result is
		// dereferenced on the next line.
		order = (KyOrder) serviceContainer.getEntityStore(KyOrder.class).find(orderSn);
		orderId = order.getKey().getId();
		
		// Login runs as a separate activity; the rest of onCreate still fills the page from the
		// locally stored order.
		if (!this.isLoggedIn()) {
			startLoginForResult();
		}
		wxApi = WXAPIFactory.createWXAPI(this, "");
		wxApi.registerApp("");
		
		coach = order.getCoach();
		orderTitleView.setText(coach.getTitle());
		dateView.setText(AppUtil.formatRelativeDate(coach.getDepartureTime(),
				DateUtil.daysBetween(coach.getDepartureTime(), new Date())));
		timeView.setText(coach.formatDepartureTime());

		countView.setText(String.valueOf(order.getCount()));
		amountView.setText("" + order.getPayAmount());
		stateView.setText(order.getStatusText());
		codeView.setText(order.getOrderNo());

		takerNameView.setText(order.getName());
		takerNumView.setText(order.getIdNumber());
		takerMobileView.setText(order.getTakerMobile());
		backButton.setOnClickListener(this);
		
	}

	/**
	 * Refreshes the order in the background; on success OrderQuery replaces the field order and
	 * sends message 1 to refreshHandler.
	 */
	private void queryOrder(String orderId) {
		new OrderQuery(OrderPayActivity.this).execute(new String[] { orderId });
	}

	/**
	 * Keeps the fetched order between doInBackground and onSuccess; the background step reports
	 * success only when fetchOrder returned an order.
	 */
	final class OrderQuery extends BaseTask {
		KyOrder fetchedOrder;

		public OrderQuery(Activity activity) {
			super(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// queryOrder passes a String[] as the whole varargs array, so params is that same
			// array and the cast holds; element 0 is the order key.
			String orderSN = ((String[]) params)[0];
			fetchedOrder = ticketService.fetchOrder(orderSN);
			return fetchedOrder != null;
		}

		@Override
		protected void onSuccess() {
			order = fetchedOrder;
			refreshHandler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onResume() {
		// Refills the detail views from the current order, which OrderQuery or PayStatusCheck may
		// have replaced, but leaves the order number alone.
		wxApi = WXAPIFactory.createWXAPI(this, "");
		wxApi.registerApp("");
		coach = order.getCoach();
		orderTitleView.setText(coach.getTitle());
		dateView.setText(AppUtil.formatRelativeDate(coach.getDepartureTime(),
				DateUtil.daysBetween(coach.getDepartureTime(), new Date())));
		timeView.setText(coach.formatDepartureTime());

		countView.setText(String.valueOf(order.getCount()));
		amountView.setText("" + order.getPayAmount());
		stateView.setText(order.getStatusText());

		takerNameView.setText(order.getName());
		takerNumView.setText(order.getIdNumber());
		takerMobileView.setText(order.getTakerMobile());
		// getPaidCents() is multiplied by 1000 and formatted as a duration, so it is read as
		// seconds left: 900 shows as 900000 ms, that is 15 minutes.
		countdownView.setText("支付剩余时间：" + AppUtil.formatDuration(order.getPaidCents() * 1000L));
		backButton.setOnClickListener(this);
		// The server is asked again only while the order still awaits payment, so settled orders
		// are not re-fetched on every resume.
		if (order != null && order.matchesStatus(KyOrder.statusAwaitingPayment)) {
			queryOrder(orderId);
		}
		super.onResume();
	}

	/** 刷新订单信息，需要支付时启动倒计时 */
	void refreshOrderViews() {
		coach = order.getCoach();
		orderTitleView.setText(coach.getTitle());
		dateView.setText(AppUtil.formatRelativeDate(coach.getDepartureTime(),
				DateUtil.daysBetween(coach.getDepartureTime(), new Date())));
		timeView.setText(coach.formatDepartureTime());

		countView.setText(String.valueOf(order.getCount()));
		amountView.setText("" + order.getPayAmount());
		stateView.setText(order.getStatusText());

		takerNameView.setText(order.getName());
		takerNumView.setText(order.getIdNumber());
		takerMobileView.setText(order.getTakerMobile());
		countdownView.setText("支付剩余时间：" + AppUtil.formatDuration(order.getPaidCents() * 1000L));
		// The null check allows one timer per activity; later refreshes only rewrite the text, and
		// the running timer overwrites it again on its next tick.
		if (order != null && order.isPartPaid() && countdownTimer == null) {
			countdownTimer = new PayCountdown(order.getPaidCents() * 1000L);
			countdownTimer.start();
		}
	}

	/**
	 * Ticks once a second with the time left and marks the order expired when it runs out.
	 */
	final class PayCountdown extends CountDownTimer {
		public PayCountdown(long millisInFuture) {
			// Countdown interval 1s.
			super(millisInFuture, 1000L);
		}

		@Override
		public final void onFinish() {
			// The timer can outlive the activity, so callbacks after finish or destroy leave the
			// views and flags untouched.
			if (OrderPayActivity.this.isFinishing() || OrderPayActivity.this.isDestroyed())
				return;
			expired = true;
			countdownView.setText("");
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			if (OrderPayActivity.this.isFinishing() || OrderPayActivity.this.isDestroyed()) {
				// Cancelling here stops further ticks and also prevents onFinish from running.
				countdownTimer.cancel();
			} else {
				countdownView.setText("支付剩余时间："
						+ AppUtil.formatDuration(millisUntilFinished));
			}
		}
	}

	/**
	 * Shows a progress task while order.pay(payType) runs off the UI thread. It fails when there
	 * is no order or no pay info, and onSuccess routes on payInfo.type, not on payType.
	 */
	private final class PayPrepare extends BaseTask {
		private ResultMessage payInfo;

		public PayPrepare() {
			super(OrderPayActivity.this, "", true, false);
		}

		@Override
		protected Object doInBackground(Object... paramArrayOfParams) {
			if (order != null) {
				payInfo = order.pay(payType);
				if (payInfo != null) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onSuccess() {
			OrderPayActivity activity = OrderPayActivity.this;
			if (payInfo.type == UnionPayId.id) { // 银联支付
				// For the bank channel, payInfo.title carries the trade code that the plugin
				// launcher receives.
				String payCode = payInfo.title;
				int result = PayPluginLauncher.startPay(activity, payCode,
						CacheUtils.isEmpty(payInfo.message) ? "" : "");

				// A -1 from startPay opens a dialog that back and outside taps cannot close; its
				// positive button runs PluginInstallCallback and its negative button
				// DismissCallback.
				if (result == -1) {
					MessageDialog builder = new MessageDialog(activity,
							"",
							"");
					builder.setPositiveListener(new PluginInstallCallback(
							activity));
					builder.setNegativeListener(new DismissCallback(activity,
							builder));
					builder.setCancelable(false);
					builder.setCanceledOnTouchOutside(false);
					builder.build().show();
				}
			} else if (payInfo.type == AliPayId.id) {
				new PayThread(activity, payInfo).start();
			} else if (payInfo.type == WeChatPayId.id) {
				try {
					// For WeChat, payInfo.title is a JSON object whose seven string fields map
					// one-to-one onto PayReq. A missing key throws JSONException, which is only
					// logged, so no request is sent and the user sees nothing.
					JSONObject json = new JSONObject(payInfo.title);
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					// sendReq returning false means WeChat could not be started, and the user gets
					// a short toast.
					if (!activity.wxApi.sendReq(req)) {
						AppUtil.showToast(activity, "调起微信失败", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					BuyApplication.logger.error(""
							+ e.getMessage());
				}
			}
		}

		@Override
		protected void onFailure() {
			showPopup("支付准备失败，无法完成支付，请稍后再试");
		}
	}
	/**
	 * Shows a popup when the countdown has run out and returns the flag, so callers can stop the
	 * click with one check.
	 */
	private boolean checkExpired() {
		if (expired) {
			showPopup("");
		}
		return expired;
	}
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == wxButton) {
			// Each pay button checks expiry first. Only WeChat also checks the app's support level
			// and registers for the "pay_result" broadcast.
			if (checkExpired())
				return;
			// A WeChat install that reports a support level below 0x22000001 stops here with a
			// toast, before any receiver is registered or task is started.
			if (wxApi.getWXAppSupportAPI() < 0x22000001) {
				AppUtil.showToast(this, "当前微信版本不支持微信支付，请更新微信后再试！",
						Toast.LENGTH_SHORT);
				return;
			} else {
				if (!receiverRegistered) {
					registerReceiver(payResultReceiver, new IntentFilter(
							"pay_result"));
					receiverRegistered = true;
				}
				payType = WeChatPayId.id;
				new PayPrepare().execute();
			}
		} else if (v == unionButton) {
			if (checkExpired())
				return;
			payType = UnionPayId.id;
			new PayPrepare().execute();
		} else if (v == zhifubaoButton) {
			if (checkExpired())
				return;
			payType = AliPayId.id;
			new PayPrepare().execute();
		} else if (v == ticketLayout) {
			Intent intent = new Intent(this, MyOrderDetailActivity.class);
			intent.putExtra("extra_value", order.getKey().getId());
			startActivityAnimated(intent, false);
			// finish() takes this page off the back stack, so back from the order detail does not
			// return to payment.
			finish();
		}
	}

	private Handler refreshHandler = new OrderPayHandler(this);

	Handler payHandler = new OrderPayResultHandler(this);

	BroadcastReceiver payResultReceiver = new PaySuccessReceiver(this);

	@Override
	public void onBackPressed() {
		// Leaving a part-paid order without confirmation shows dialog 5 from onCreateDialog.
		// Otherwise the normal back runs and the receiver is released if it was registered.
		if (order != null && order.isPartPaid() && !leaveConfirmed) {
			showDialog(5);
		} else {
			super.onBackPressed();
			if (receiverRegistered && payResultReceiver != null) {
				unregisterReceiver(payResultReceiver);
				receiverRegistered = false;
			}
		}
	}

	/**
	 * Asks the server for the order by its key and succeeds only when it is completed or
	 * completing. Success swaps the pay buttons for the ticket link; failure queries again and
	 * keeps the countdown visible.
	 */
	final class PayStatusCheck extends BaseTask {
		KyOrder info = null;

		public PayStatusCheck() {
			super(OrderPayActivity.this, "", true, false);
		}

		@Override
		protected Object doInBackground(Object... paramArrayOfParams) {
			info = ticketService.findOrderByNo(order.getKey().getId());
			return info != null && (info.isCompleted() || info.isCompleting());
		}

		@Override
		protected void onSuccess() {
			order = info;
			// 通知触发刷新后台数据
			if (AppUtil.isAwokeEnabled(OrderPayActivity.this)) {
				Intent intent = new Intent(OrderPayActivity.this,
						AwokeService.class);
				intent.putExtra("updaterightnow", true);
				startService(intent);
			}
			countdownView.setText("");
			// Cancelling stops the timer from later setting expired or rewriting the countdown
			// text after payment has gone through.
			if (countdownTimer != null)
				countdownTimer.cancel();
			OrderPayActivity.this.hideViews(countdownView);
			payLayout.setVisibility(View.GONE);
			ticketLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onFailure() {
			queryOrder(orderId);
			OrderPayActivity.this.showViews(countdownView);
			showToast("订单完成失败~");
		}

	}

	/** 放弃支付：本地订单记为已取消（后台没有取消订单的接口） */
	void cancelOrder() {
		order.setState(KyOrder.statusCancelled.id);
		KyOrder.flushOrderAndCoach(order);
	}

	/** 确认离开后，返回键不再弹出确认框 */
	void resetPayState() {
		leaveConfirmed = true;
	}

	/** 安装银联支付插件，插件文件不存在时先从assets复制 */
	boolean installPayPlugin(Context context) {
		String path = context.getFilesDir().getAbsolutePath() + File.separator
				+ "UPPayPluginEx.apk";
		boolean installed;
		// The asset is copied only when the file is missing. If the copy fails, no installer is
		// started and false is returned; otherwise the package installer opens on the file: URI.
		if (!new File(path).exists() && !copyPluginApk(context)) {
			installed = false;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file:" + path),
					"application/vnd.android.package-archive");
			startActivity(intent);
			installed = true;
		}
		return installed;
	}

	/**
	 * Copies the bundled asset in 1024-byte chunks into the app's files directory under the name
	 * installPayPlugin looks for, returning false on any IOException.
	 */
	static boolean copyPluginApk(Context context) {
		try {
			InputStream input = context.getAssets().open("UPPayPluginEx.apk");
			FileOutputStream outputStream = context.openFileOutput(
					"UPPayPluginEx.apk", Context.MODE_WORLD_READABLE);
			byte[] buffer = new byte[1024];
			while (true) {
				int read = input.read(buffer);
				// read returns -1 at end of stream, which ends the loop.
				if (read <= 0) {
					break;
				}
				outputStream.write(buffer, 0, read);
			}
			outputStream.close();
			input.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1000 always queries again, and on cancel it first leaves through
		// super.onBackPressed, skipping the leave confirmation. Request 2 always queries again;
		// request 1 only on RESULT_OK.
		if (1000 == requestCode) {
			if (resultCode == RESULT_CANCELED) {
				super.onBackPressed();
				queryOrder(orderId);
			} else {
				refreshUser();
				queryOrder(orderId);
			}
		} else if (2 == requestCode) {
			queryOrder(orderId);
		} else if (1 == requestCode) {
			if (RESULT_OK == resultCode) {
				queryOrder(orderId);
			}
		} else if (data != null) {
			// Any other request code with data is read as a payment result from its "pay_result"
			// extra; "success" starts PayStatusCheck, and unknown values are ignored.
			Bundle bundle = data.getExtras();
			String str = bundle.getString("pay_result");
			if (str != null) {
				if (str.equalsIgnoreCase("success")) {
					new PayStatusCheck().execute();
				} else if (str.equalsIgnoreCase("fail")) {
					AppUtil.showToast(OrderPayActivity.this, "", Toast.LENGTH_SHORT);
				} else if (str.equalsIgnoreCase("cancel")) {
					AppUtil.showToast(OrderPayActivity.this,
							"你已取消了本次订单的支付！ ", Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (6 == id) {
			// Removing dialog 6 here drops its cached instance, so it is built again on its next
			// request.
			removeDialog(6);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog customDialog = null;
		// Dialog 5 is the leave confirmation from onBackPressed; its positive button runs
		// OrderPayCancelListener.
		if ((5 == id)) {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setMessage("你还没有完成支付，确认退出该页面？");
			messageDialog.setPositiveListener(new OrderPayCancelListener(this));
			customDialog = messageDialog.build();
		} else {
			customDialog = super.onCreateDialog(id);
		}
		return customDialog;
	}
}

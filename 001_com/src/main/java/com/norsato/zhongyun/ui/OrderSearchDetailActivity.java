/*
 * Shows the orders found for the ID number in the "extra_value" extra, on two ViewPager pages for
 * valid and invalid orders, with clickable tabs above them. onCreate looks the orders up through
 * OrderRepository. When it finds any, it titles the screen with the first order's name and wires
 * both list adapters, the tabs and the sliding underline bar. It then either asks for login or
 * schedules the first load. switchTab keeps selectedTab, the tab colors and the bar position in
 * step. onItemClick relies on selectedTab to pick the list a tapped row belongs to, and opens
 * MyOrderDetailActivity with that order's key id.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.timezone.DateUtil;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderSearchDetailActivity extends FragmentBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	private int selectedTab = 0;
	private ViewPager viewPager;
	private TextView validTab;
	private TextView invalidTab;
	private ListView validListView;
	private ListView invalidListView;
	private View moveBar;
	View validOrderView;
	private View invalidOrderView;
	OrderAdapter validAdapter;
	OrderAdapter invalidAdapter;
	List validOrders;
	List invalidOrders;
	TextView invalidTipView;
	TextView validTipView;
	List pageViews;
	List orders;
	OrderRepository orderService;
	/**
	 * Translate animations for the underline bar, keyed by from-tab * 10 + to-tab, so each
	 * direction is built only once.
	 */
	private SparseArray animationCache = new SparseArray();

	private ViewPager.OnPageChangeListener pageChangeListener = new OrderSearchPageChangeListener(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_search_msg);
		this.orderService = ((OrderRepository) this.serviceContainer
				.getComponent(OrderRepository.class));
		String idnumber = getIntent().getStringExtra("extra_value");
		this.orders = this.orderService.findOrdersByIdNumber(idnumber);

		LayoutInflater inflater;
		inflater = LayoutInflater.from(this);
		this.validOrderView = inflater.inflate(R.layout.myorder_validorder,
				null);
		this.invalidOrderView = inflater.inflate(
				R.layout.myorder_invalidorder, null);
		this.viewPager = ((ViewPager) findViewById(R.id.orderviewpager));
		// findOrdersByIdNumber gives an empty list when orders are stored but none match.
		if (this.orders != null && !this.orders.isEmpty()) {
			// The header uses the first order's name; the list is known to be non-empty here, so
			// get(0) cannot fail.
			String username = ((KyOrder) this.orders.get(0)).getName();
			initHeader(username + "的订单");

			// Each list view has its own adapter, so each list shows only its own orders.
			this.validAdapter = new OrderSearchDetailActivity.OrderAdapter();
			this.invalidAdapter = new OrderSearchDetailActivity.OrderAdapter();
			this.validListView = ((ListView) this.validOrderView
					.findViewById(R.id.lv_validorder));
			this.validListView.setOnItemClickListener(this);
			this.validListView.setAdapter(this.validAdapter);

			this.invalidListView = ((ListView) this.invalidOrderView
					.findViewById(R.id.lv_invalidorder));
			this.invalidListView.setOnItemClickListener(this);
			this.invalidListView.setAdapter(this.invalidAdapter);

			this.validTab = ((TextView) findViewById(R.id.tv_validorder));
			this.invalidTab = ((TextView) findViewById(R.id.tv_invalidorder));
			this.validTab.setOnClickListener(this);
			this.invalidTab.setOnClickListener(this);
			// A page change switches these tabs and loads the lists set up here.
			this.viewPager.setOnPageChangeListener(this.pageChangeListener);

			this.moveBar = findViewById(R.id.v_order_moveBar);
			// Half the screen width, so the bar covers one of the two tabs; a 1080-pixel-wide
			// screen gives a 540-pixel bar.
			int width = getResources().getDisplayMetrics().widthPixels / 2;
			ViewGroup.LayoutParams p = this.moveBar.getLayoutParams();
			p.width = width;
			this.moveBar.setLayoutParams(p);
			this.moveBar.setTag(Integer.valueOf(0));
			// Without a login, the first load waits for onActivityResult. With one, the task is
			// posted to the UI thread and so runs only after onCreate returns, when the tip views
			// and pager adapter set below already exist.
			if (!isLoggedIn()) {
				startLoginForResult();
			} else {
				this.moveBar.postDelayed(new OrderSearchInitTask(this), 10L);
			}
		} else {
			// With no orders, the adapters, tabs and bar stay null, but the pages below are still
			// built so the pager shows the empty layouts.
			initHeader("订单");
		}

		this.invalidTipView = ((TextView) this.invalidOrderView
				.findViewById(R.id.tv_tip));
		this.validTipView = ((TextView) this.validOrderView
				.findViewById(R.id.tv_tip));
		// Page order fixes the index meaning: 0 is valid orders and 1 is invalid, matching
		// selectedTab and the switchTab argument.
		this.pageViews = new ArrayList();
		this.pageViews.add(this.validOrderView);
		this.pageViews.add(this.invalidOrderView);

		OrderSearchPagerAdapter pagerAdapter = new OrderSearchPagerAdapter(
				this);
		this.viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Shows the loading tip, then runs the query on a new thread; the valid flag is passed on to
	 * the task.
	 */
	final void loadOrders(boolean valid) {
		this.validTipView.setText("加载订单中...");
		new Thread(new OrderSearchQueryTask(this, valid)).start();
	}

	/**
	 * Calling it for the tab already shown returns at once, so repeated calls for one change
	 * animate the bar only once.
	 */
	final void switchTab(int waitingShow) {
		int waitingHide = this.selectedTab;
		if (waitingHide == waitingShow) {
			return;
		}
		this.selectedTab = waitingShow;
		if (this.selectedTab == 0) {
			this.validTab.setTextColor(getResources().getColor(
					R.color.main_color));
			this.invalidTab.setTextColor(getResources().getColor(
					R.color.col_first));
		} else {
			this.validTab.setTextColor(getResources().getColor(
					R.color.col_first));
			this.invalidTab.setTextColor(getResources().getColor(
					R.color.main_color));
		}

		// cache key for the from/to tab pair
		int id = waitingHide * 10 + waitingShow;
		Animation animation = (Animation) this.animationCache.get(id);

		if (animation == null) {
			int width = getResources().getDisplayMetrics().widthPixels / 2;
			int startX = width * waitingHide;
			int endX = width * waitingShow;
			// Slides the bar between half-width slots: with a 540-pixel half width, 0→1 runs from
			// x=0 to x=540. fillAfter keeps the bar at its end position after the 300 ms run.
			animation = new TranslateAnimation(startX, endX, 0.0F, 0.0F);
			animation.setFillAfter(true);
			animation.setDuration(300L);
			animation.setInterpolator(AnimationUtils.loadInterpolator(
					this, android.R.anim.decelerate_interpolator));

			this.animationCache.put(id, animation);
		}
		this.moveBar.startAnimation(animation);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long resid) {
		KyOrder order;
		// The tapped position indexes the current tab's list, so validOrders and invalidOrders
		// must hold the same items, in the same order, as each list's adapter.
		if (this.selectedTab == 0) {
			order = (KyOrder) this.validOrders.get(position);
		} else {
			order = (KyOrder) this.invalidOrders.get(position);
		}
		String id = order.getKey().getId();
		Intent intent = new Intent(this, MyOrderDetailActivity.class);
		intent.putExtra("extra_value", id);
		startActivityAnimated(intent, true);
	}

	@Override
	public void onClick(View view) {
		// A tab click updates the tab state and also turns the pager to the matching page.
		if (this.validTab == view) {
			switchTab(0);
			this.viewPager.setCurrentItem(0);
		} else if (this.invalidTab == view) {
			switchTab(1);
			this.viewPager.setCurrentItem(1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000) {
			// A successful login reloads the orders; any other result closes this
			// screen.
			if (resultCode == RESULT_OK)
				loadOrders(true);
			else
				finish();
		}
	}

	final class OrderAdapter extends BaseAdapter {
		private List orders = new ArrayList();
		private LayoutInflater inflater = getLayoutInflater();

		/**
		 * A null list is ignored and the current rows stay; any other list replaces the rows by
		 * reference and refreshes the view.
		 */
		public final void setOrders(List orders) {
			if (orders != null) {
				this.orders = orders;
				notifyDataSetChanged();
			}
		}

		@Override
		public final int getCount() {
			return this.orders.size();
		}

		@Override
		public final Object getItem(int i) {
			return this.orders.get(i);
		}

		@Override
		public final long getItemId(int i) {
			// Row ids are just positions.
			return i;
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewgroup) {
			View convertView;
			OrderSearchDetailActivity.OrderAdapter.OrderItemViewHolder holder;
			// A row is inflated only when no recycled view is given; the holder kept in its tag
			// avoids repeated findViewById calls on reuse.
			if (view == null) {
				convertView = this.inflater.inflate(R.layout.order_car_item,
						null);

				holder = new OrderItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				convertView = view;
				holder = (OrderSearchDetailActivity.OrderAdapter.OrderItemViewHolder) convertView
						.getTag();
			}

			KyOrder order = (KyOrder) this.orders.get(i);

			holder.titleView.setText(order.getCoach().getTitle());
			Date departDate = order.getCoach().getDepartureTime();
			Date now = new Date();
			// The label comes from the day distance between departure and the current time, so it
			// depends on when the row is bound.
			String dateLabel = AppUtil.formatRelativeDate(departDate,
					DateUtil.daysBetween(departDate, now));
			holder.dateView.setText(dateLabel);
			holder.timeView.setText(order.getCoach().formatDepartureTime());
			// Seat count followed by the ticket unit.
			holder.countView.setText(CacheUtils
					.toText(Integer.valueOf(order.getCount()))
					+ "张");

			return convertView;
		}

		private final class OrderItemViewHolder {
			TextView countView;
			TextView dateView;
			View itemView;
			TextView timeView;
			TextView titleView;

			public OrderItemViewHolder(View view) {
				this.itemView = view;
				this.titleView = ((TextView) this.itemView
						.findViewById(R.id.order_item_title));
				this.dateView = ((TextView) this.itemView
						.findViewById(R.id.order_car_item_date));
				this.timeView = ((TextView) this.itemView
						.findViewById(R.id.order_car_item_time));
				this.countView = ((TextView) this.itemView
						.findViewById(R.id.order_car_item_num));
			}
		}
	}

}

/*
 * Lists the coaches between two stations for one day and lets the user step a day back or forward,
 * sort by departure time or price, page through results and tap a coach to start an order.
 * onCreate reads the "start", "dest" and "deptDate" extras, fills one reusable TicketQuery and
 * runs QueryCoachTask for page 1. That task's onSuccess replaces or extends the activity's coaches
 * list and hands that same list object to the adapter, so the adapter, item clicks and sorting all
 * work on one list. SortCoachTask reorders that list in place and reports through the handler. The
 * activity passes itself to the handler, scroll listener and footer listener, and leaves pageNo,
 * hasMore and loading package-visible.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsato.timezone.DateUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ticket.TicketQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CoachMessageActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private OrderRepository orderRepository;
	private String startStation;
	private String destStation;
	private Date departDate;

	private ListView coachList;
	private ImageView noResultImage;
	private TextView retryText;
	CoachListAdapter adapter;
	/**
	 * List shown by the adapter after each successful query; sorts reorder it in place and
	 * onItemClick indexes into it.
	 */
	List coaches;

	private TextView dateText;
	private TextView weekText;
	private TextView prevDayText;
	private ImageView prevDayArrow;
	private TextView nextDayText;
	/**
	 * Tracks the shown day so the previous and next day controls can shift it by exactly one
	 * calendar day.
	 */
	private Calendar calendar;

	View timeSortView;
	ImageView timeSortArrow;
	View priceSortView;
	ImageView priceSortArrow;
	/**
	 * One query object reused for every search; its date and page are overwritten before each run.
	 */
	TicketQuery coachQuery;
	
	/**
	 * Read by the result handlers: 1 means a result replaces the list, any other value means it is
	 * appended.
	 */
	int pageNo = 1;
	/**
	 * A page with exactly this many results is taken to mean more may follow.
	 */
	private int pageSize = 30;
	boolean hasMore;
	private ProgressBar footerProgress;
	private TextView footerText;
	View footerView;
	View footerButton;
	boolean loading = false;
	private Handler handler = new CoachMessageHandler(this);

	/**
	 * Static so classes outside the activity can clear the loading flag through a reference to the
	 * activity.
	 */
	static void stopLoading(CoachMessageActivity activity) {
		activity.loading = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_msg);
		initHeader("查询结果");

		this.dateText = ((TextView) this.findViewById(R.id.coach_msg_date));
		this.weekText = ((TextView) this.findViewById(R.id.coach_msg_week));
		weekText.setVisibility(View.GONE);
		this.prevDayText = ((TextView) this.findViewById(R.id.coach_msg_before));
		this.prevDayText.setOnClickListener(this);
		prevDayArrow = (ImageView) this.findViewById(R.id.coach_msg_l);
		this.nextDayText = ((TextView) this.findViewById(R.id.coach_msg_next));
		this.nextDayText.setOnClickListener(this);

		this.coachList = ((ListView) this.findViewById(R.id.staple_msg_list));
		coachList.setOnItemClickListener(this);
		noResultImage = ((ImageView) this.findViewById(R.id.coach_msg_nofind));
		this.retryText = ((TextView) this.findViewById(R.id.coach_msg_try));
		this.retryText.setOnClickListener(this);

		this.timeSortView = this.findViewById(R.id.coach_msg_time_view);
		timeSortView.setOnClickListener(this);
		timeSortView.setSelected(true);
		this.timeSortArrow = (ImageView) this.findViewById(R.id.coach_msg_time_l);
		this.priceSortView = this.findViewById(R.id.coach_msg_price_view);
		priceSortView.setOnClickListener(this);
		priceSortArrow = (ImageView) this.findViewById(R.id.coach_msg_price_r);
		priceSortArrow.setVisibility(View.GONE);

		Intent intent = getIntent();
		
		orderRepository = (OrderRepository) serviceContainer.getComponent(OrderRepository.class);
		startStation = intent.getStringExtra("start");
		destStation = intent.getStringExtra("dest");
		departDate = (Date) intent.getSerializableExtra("deptDate");

		// The day gap between the departure date and now is passed along so the date label can be
		// shown relative to today.
		dateText.setText(AppUtil.formatRelativeDate(departDate,
				DateUtil.daysBetween(departDate, new Date())));
		// A departure date that is not later than now hides the previous-day control, so the user
		// cannot step back past the present.
		if (!departDate.after(new Date())) {
			prevDayText.setVisibility(View.GONE);
			prevDayArrow.setVisibility(View.GONE);
		}

		coachQuery = new TicketQuery();
		coachQuery.setStartStation(startStation);
		coachQuery.setEndStation(destStation);
		coachQuery.setDate(departDate);
		new QueryCoachTask(this)
		.setPage(this.pageNo)
		.execute(new String[] {
				startStation, destStation
		});
		adapter = new CoachListAdapter();
		this.coachList.setAdapter(this.adapter);
		coaches = new ArrayList();
		calendar = Calendar.getInstance();
		calendar.setTime(this.departDate);

		// Inflated with the list as parent for layout parameters but not attached; addFooterView
		// attaches it below.
		footerView = getLayoutInflater().inflate(R.layout.refresh_footer,
				this.coachList, false);
		this.footerText = ((TextView) this.footerView
				.findViewById(R.id.tv_footer));

		footerButton = this.footerView.findViewById(R.id.btn_footer);
		this.footerProgress = ((ProgressBar) this.footerView
				.findViewById(R.id.pb_bt));
		this.footerButton.setOnClickListener(new CoachMessageRefreshClickListener(
				this));

		// Passing false makes the footer row not selectable, so item clicks only arrive for coach
		// rows.
		coachList.addFooterView(footerView, null, false);
		hideViews(footerView);
		coachList.setOnScrollListener(new CoachMessageScrollListener(this));
	}

	public void onClick(View view) {
		// Moves back one day and reruns page 1 of the query for that day.
		if (view == this.prevDayText) {
			this.calendar.add(Calendar.DAY_OF_MONTH, -1);
			Date date = this.calendar.getTime();
			this.calendar.setTime(date);
			// Example: if the shown day is tomorrow at the current clock time, one day back lands
			// slightly before the new "now", so the previous-day controls are hidden again.
			if (date.before(new Date()) || date.equals(new Date())) {
				this.prevDayText.setVisibility(View.GONE);
				this.prevDayArrow.setVisibility(View.GONE);
			}
			departDate = date;
			this.dateText.setText(AppUtil.formatRelativeDate(date,
					DateUtil.daysBetween(date, new Date())));
			// Resetting to page 1 makes the new day's results replace the old list instead of
			// being appended to it.
			this.pageNo = 1;
			coachQuery.setDate(date);
			new QueryCoachTask(this)
			.setPage(this.pageNo)
			.execute(new String[] {
					startStation, destStation

			});
		}
		if (view == this.nextDayText) {
			this.calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date date = this.calendar.getTime();
			this.calendar.setTime(date);
			// Stepping forward to a day after now brings back the previous-day controls that an
			// earlier step may have hidden.
			if (date.after(new Date())) {
				this.prevDayText.setVisibility(View.VISIBLE);
				this.prevDayArrow.setVisibility(View.VISIBLE);
			}
			departDate = date;
			this.dateText.setText(AppUtil.formatRelativeDate(date,
					DateUtil.daysBetween(date, new Date())));
			this.pageNo = 1;
			coachQuery.setDate(date);
			new QueryCoachTask(this)
			.setPage(this.pageNo)
			.execute(new String[] {
					startStation, destStation

			});
		}
		// The retry text leads back to the search screen and closes this one.
		if (view == this.retryText) {
			startActivityAnimated(new Intent(this, SearchActivity.class), true);
			finish();
		}
		// Both sort options run the same task, which picks a comparator from the string it is
		// given.
		if (view == this.timeSortView) {
			new SortCoachTask(this).execute(new String[] {
				"time"
			});
		}
		if (view == this.priceSortView)
			new SortCoachTask(this)
					.execute(new String[] { "price" });
	}

	// Marks one sort option as selected and shows only its arrow.
	static void selectSortView(View selectedView, ImageView selectedArrow,
			View otherView, ImageView otherArrow) {
		selectedView.setSelected(true);
		otherView.setSelected(false);
		selectedArrow.setVisibility(View.VISIBLE);
		otherArrow.setVisibility(View.GONE);
	}

	public void onItemClick(AdapterView adapterview, View view, int position,
			long id) {
		// The position is used as an index into the activity's list. This matches the adapter
		// because replaceCoaches keeps that same list object.
		Coach coach = (Coach) this.coaches.get(position);
		// Only a non-null coach opens the order form, with its id, title, departure time,
		// formatted time and price as extras and request code 1.
		if (coach != null) {
			String cid = coach.getKey().getId();
			String coachTitle = coach.getTitle();
			Date depart = coach.getDepartureTime();
			String departTime = coach.formatDepartureTime();
			double price = coach.getPrice();
			Intent intent = new Intent(this, OrderFillActivity.class);
			intent.putExtra("cid", cid);
			intent.putExtra("coachTitle", coachTitle);
			intent.putExtra("depart", depart);
			intent.putExtra("departTime", departTime);
			intent.putExtra("price", price);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Orders coaches by ascending price; for example 45.0 against 50.0 gives -1, so the 45.0 coach
	 * comes first.
	 */
	final class PriceComparator implements Comparator {

		public final int compare(Object coachOne, Object coachTwo) {
			Coach coach1 = (Coach) coachOne;
			Coach coach2 = (Coach) coachTwo;
			return coach1.getPrice() < coach2.getPrice() ? -1 : coach1
					.getPrice() == coach2.getPrice() ? 0 : 1;
		}
	}

	/**
	 * Orders coaches by departure time, earliest first; equal times give 0.
	 */
	final class TimeComparator implements Comparator {

		public final int compare(Object coachOne, Object coachTwo) {
			Coach coach1 = (Coach) coachOne;
			Coach coach2 = (Coach) coachTwo;
			return coach1.getDepartureTime().before(
					coach2.getDepartureTime()) ? -1 : coach1
					.getDepartureTime().equals(coach2.getDepartureTime()) ? 0
					: 1;
		}
	}

	/**
	 * Keeps its own list reference; after replaceCoaches it holds the activity's list object
	 * itself.
	 */
	final class CoachListAdapter extends BaseAdapter {

		LayoutInflater inflater = getLayoutInflater();
		private List coaches = new ArrayList();

		/**
		 * With pageNo at 1 the given list becomes the adapter's list; otherwise it is added to the
		 * end of the current one.
		 */
		public final void showCoaches(List list) {
			if (1 == pageNo) {
				this.coaches = list;
			} else {
				// addAll changes whatever list the adapter currently holds, so if that is the
				// activity's list it grows too.
				this.coaches.addAll(list);
			}
			notifyDataSetChanged();
		}

		public final void replaceCoaches(List list) {
			this.coaches = list;
			notifyDataSetChanged();
		}

		public final int getCount() {
			return coaches.size();
		}

		public final Object getItem(int position) {
			return coaches.get(position);
		}

		/**
		 * Row ids are just positions, so they change whenever the list is sorted or replaced.
		 */
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row and its cached holder from the view tag, inflating only when no
		 * row is passed in.
		 */
		public final View getView(int position, View view, ViewGroup parent) {
			View convertView = view;
			CoachItemHolder coachItemHolder;
			if (view == null) {
				convertView = inflater.inflate(R.layout.banci_item, null);
				coachItemHolder = new CoachItemHolder(convertView);
				convertView.setTag(coachItemHolder);
			} else {
				coachItemHolder = (CoachItemHolder) convertView.getTag();
			}
			Coach coach = (Coach) coaches.get(position);
			coachItemHolder.timeText.setText(coach.formatDepartureTime());
			// For example coach number 12 shows as "12班次", 5 seats as "余5张", and a price of 45.0
			// as "￥45.0", since joining a double to a string keeps the ".0".
			coachItemHolder.codeText.setText(new StringBuilder(
					String.valueOf(coach.getNumber())).append("班次").toString());
			coachItemHolder.startText.setText(coach.getStartStation());
			coachItemHolder.destText.setText(coach.getEndStation());
			coachItemHolder.priceText
					.setText(String.valueOf("￥" + coach.getPrice()));
			coachItemHolder.ticketText.setText(new StringBuilder("余").append(
					String.valueOf(coach.getSeatCount())).append("张")
					.toString());
			return convertView;
		}

		/**
		 * Holds the row's text views so findViewById runs once per inflated row, not on every
		 * bind.
		 */
		final class CoachItemHolder {
			TextView timeText;
			TextView codeText;
			TextView startText;
			TextView destText;
			TextView priceText;
			TextView ticketText;

			CoachItemHolder(View view) {
				this.timeText = (TextView) view
						.findViewById(R.id.banci_item_time);
				this.codeText = (TextView) view
						.findViewById(R.id.banci_item_code);
				this.startText = (TextView) view
						.findViewById(R.id.banci_item_start);
				this.destText = (TextView) view
						.findViewById(R.id.banci_item_dest);
				this.priceText = (TextView) view
						.findViewById(R.id.banci_item_price);
				this.ticketText = (TextView) view
						.findViewById(R.id.banci_item_ticket);
			}
		}
	}

	final class QueryCoachTask extends BaseTask {

		List coaches = new ArrayList();
		int page = 1;

		/**
		 * Writes this task's page into the shared query before searching; a null result list is
		 * returned as false.
		 */
		protected final Object doInBackground(Object[] params) {
			coachQuery.setPage(this.page);
			coaches = orderRepository.searchCoaches(coachQuery);
			return coaches != null ? Boolean.valueOf(true) : Boolean.valueOf(false);
		}

		public QueryCoachTask(Activity activity) {
			super(activity, "查询中...", true, true);
		}

		public final QueryCoachTask setPage(int page) {
			this.page = page;
			return this;
		}

		/**
		 * Chooses replace or append from the activity's pageNo, not from this task's own page
		 * value.
		 */
		protected final void onSuccess() {
			if (1 == pageNo)
				CoachMessageActivity.this.coaches = this.coaches;
			else {
				CoachMessageActivity.this.coaches.addAll(this.coaches);
			}
			coachList.setVisibility(View.VISIBLE);
			noResultImage.setVisibility(View.GONE);
			retryText.setVisibility(View.GONE);
			// Giving the adapter the activity's list keeps one list shared by display, clicks and
			// sorting.
			adapter.replaceCoaches(CoachMessageActivity.this.coaches);
			// Example: 30 results set hasMore true; 12 results set it false and the footer says
			// there are no more coaches.
			hasMore = this.coaches.size() == pageSize;
			if (!hasMore) {
				footerText.setText("已经没有更多班次了~");
			}
			CoachMessageActivity.hideViews(footerProgress);
			loading = false;
		}

		/**
		 * A failed first page hides the list and shows the no-result image and retry text; a
		 * failed later page only changes the footer text.
		 */
		protected final void onFailure() {
			if (pageNo == 1) {
				coachList.setVisibility(View.GONE);
				noResultImage.setVisibility(View.VISIBLE);
				retryText.setVisibility(View.VISIBLE);
			} else {
				footerText.setText("已经没有更多班次了~");
			}
		}
	}

	/**
	 * Sorts the activity's coaches list in the background and sends the handler a message code for
	 * each kind of sort, then another code once it succeeds.
	 */
	final class SortCoachTask extends BaseTask {

		protected final Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			if ("time".equals(param[0])) {
				handler.sendEmptyMessage(12);
				Collections.sort(coaches, new TimeComparator());
			} else if ("price".equals(param[0])) {
				handler.sendEmptyMessage(13);
				Collections.sort(coaches, new PriceComparator());
			}
			// Any value other than "time" or "price" leaves the list unchanged and still counts as
			// success.
			return true;
		}

		public SortCoachTask(Activity activity) {
			super(activity, "排序中...", true, false);
		}

		protected final void onSuccess() {
			handler.sendEmptyMessage(11);
		}
	}
}

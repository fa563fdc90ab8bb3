/*
 * Hour and minute picker made of two ListViews whose adapters report Integer.MAX_VALUE rows and
 * repeat their values, so each list scrolls as if it were endless. The row that settles under the
 * center bar becomes the chosen value: the scroll listener snaps a list when it goes idle, and
 * item clicks step it one row. Sizes are unknown until the first pre-draw pass, where onPreDraw
 * works out the centering offset and the half-row count, recenters both lists on a value-0 row
 * near the middle of the range, and then moves them to the current hour and minute. onClick reads
 * the chosen value from each adapter.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ResourceIds;

import java.util.Calendar;

public class TimeView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener,
		AdapterView.OnItemClickListener {

	private OnTimeConfirmListener confirmListener;
	private OnTimeCancelListener cancelListener;

	// 定位到中心位置
	private int centerOffset = 0;
	// itemView的高度
	private int itemHeight = 0;
	
	/**
	 * Taken at construction; onPreDraw reads the hour and minute from it, so the starting time is
	 * the moment the view was built.
	 */
	private Calendar calendar;
	private LayoutInflater inflater;
	private DisplayMetrics displayMetrics;

	private View shadeView;
	private View centerBar;
	private View titleBar;
	private TextView titleView;

	private TimeAdapter hourAdapter;
	private TimeAdapter minuteAdapter;
	private ListView hourList;
	private ListView minuteList;

	private Button cancelButton;
	private Button confirmButton;

	private String cancelText;
	private String confirmText;
	private String titleText;
	
	private boolean hideTitle;

	private boolean initialized;
	/**
	 * Number of visible rows above the center row; package-visible and 0 until onPreDraw runs.
	 */
	int halfVisibleRows;
	
	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		displayMetrics = context.getResources().getDisplayMetrics();
		// Attributes are read by index: 0 hides the title, 1 is the title, 2 the item height
		// (default 40dp), 3 the confirm text and 4 the cancel text.
		TypedArray arr = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.styleableIds);
		hideTitle = arr.getBoolean(0, false);
		titleText = arr.getString(1);
		itemHeight = arr.getDimensionPixelSize(2, AppUtil.dpToPx(displayMetrics, 40));
		confirmText = arr.getString(3);
		cancelText = arr.getString(4);
		arr.recycle();
		
		calendar = Calendar.getInstance();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.timerview, null));
		
		centerBar = findViewById(R.id.v_centerbar);
			// The center bar is exactly one item tall and vertically centered, marking the row the
			// lists snap to.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			centerBar.setLayoutParams(layoutParams);
		
		shadeView = findViewById(R.id.v_shade);
		// Sizes are worked out on the shade view's first pre-draw, when its measured height is
		// known.
		shadeView.getViewTreeObserver().addOnPreDrawListener(this);

		titleBar = findViewById(R.id.v_title);
		titleView = (TextView) findViewById(R.id.tv_title);
		if (hideTitle) {
			titleBar.setVisibility(View.GONE);
		}
		if (!CacheUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
		}
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		if (!CacheUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}
		cancelButton.setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.btn_enter);
		if (!CacheUtils.isEmpty(confirmText)) {
			confirmButton.setText(confirmText);
		}
		confirmButton.setOnClickListener(this);

		hourList = (ListView) findViewById(R.id.lv_hour);
		hourList.setScrollbarFadingEnabled(true);
		minuteList = (ListView) findViewById(R.id.lv_min);
		minuteList.setScrollbarFadingEnabled(true);

		hourAdapter = new TimeAdapter();
		minuteAdapter = new TimeAdapter();
		minuteList.setAdapter(minuteAdapter);
		hourList.setAdapter(hourAdapter);
		
		hourList.setOnScrollListener(scrollListener);
		minuteList.setOnScrollListener(scrollListener);
		hourList.setOnItemClickListener(this);
		minuteList.setOnItemClickListener(this);
		
		// 初始化
		hourAdapter.setValues(buildTwoDigitValues(23));
		// Hours run 00 to 23 and minutes 00 to 59. centerOffset is still 0 at this point, so
		// onPreDraw repeats this centering once sizes are known.
		hourAdapter.highlightIndex = centerPosition(hourList, hourAdapter.values.length);
		hourAdapter.chosenPosition = hourAdapter.highlightIndex;
		minuteAdapter.setValues(buildTwoDigitValues(59));
		minuteAdapter.highlightIndex = centerPosition(minuteList, minuteAdapter.values.length);
		minuteAdapter.chosenPosition = minuteAdapter.highlightIndex;
	}
	
	/**
	 * Picks a position just below the middle of the adapter's range that is a multiple of num, so
	 * it shows value index 0, then scrolls there and returns it. Example: Integer.MAX_VALUE / 2 -
	 * 1 is 1073741822; for num 24 the remainder is 14, so the result is 1073741808.
	 */
	private int centerPosition(ListView listView, int num) {
		int baseCount = listView.getAdapter().getCount();
		int center = baseCount / 2 - 1;
		int remainder = center % num;
		center -= (remainder == 0 ? 0 : remainder);
		scrollToPosition(listView, center);
		return center;
	}
	
	/**
	 * Sets both highlightIndex and chosenPosition, redraws the rows so the larger text follows,
	 * and places the row centerOffset pixels below the list top, under the bar. Any view other
	 * than hourList is treated as the minute list; a negative position leaves the stored index
	 * unchanged.
	 */
	private void scrollToPosition(View v, int position) {
		boolean isHour = (v == hourList);
		ListView lv = isHour ? hourList : minuteList;
		TimeAdapter adapter = isHour ? hourAdapter : minuteAdapter;
		adapter.highlightIndex = position >= 0 ? position : adapter.highlightIndex;
		adapter.chosenPosition = adapter.highlightIndex;
		adapter.notifyDataSetChanged();
		lv.setSelectionFromTop(position, centerOffset);
	}
	
	/**
	 * 构建value
	 */
	private static String[] buildTwoDigitValues(int upper) {
		// Entries run from 0 through upper, so there are upper + 1 of them; values below 10 get a
		// leading zero, so 5 becomes "05" and 12 stays "12".
		String[] values = new String[upper + 1];
		for (int i = 0; i < values.length; i++) {
			int n = i;
			values[i] = n < 10 ? "0" + n : CacheUtils.toText(n);
		}
		return values;
	}

	/**
	 * Shared by both lists; scrollToPosition tells them apart by identity.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		public final void onScrollStateChanged(AbsListView v, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_TOUCH_SCROLL:
			case SCROLL_STATE_FLING:
				break;
			case SCROLL_STATE_IDLE:
				// With halfVisibleRows rows above the center, the first visible position plus
				// halfVisibleRows is the row under the bar. Snapping there also makes that row the
				// chosen one.
				int position = v.getFirstVisiblePosition() + halfVisibleRows;
				scrollToPosition(v, position);
				break;
			}
		}

		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	public void onClick(View v) {
		if ((confirmButton == v) && (confirmListener != null)) {
			// Each value comes from the chosen position modulo the value count, so position
			// 1073741808 + 9 gives hour 9.
			int h = hourAdapter.getValue(hourAdapter.chosenPosition);
			int m = minuteAdapter.getValue(minuteAdapter.chosenPosition);
			OnTimeConfirmListener listener = this.confirmListener;
		} else if ((cancelButton == v) && (cancelListener != null)) {
			OnTimeCancelListener listener = this.cancelListener;
		}
	}

	
	public boolean onPreDraw() {
		// The body runs only once; later passes just allow drawing.
		if(initialized){
			return true;
		}
		int height = shadeView.getMeasuredHeight();
		// Example: height 200 and itemHeight 40 give centerOffset 80. halfVisibleRows comes from
		// integer 200 / 40 = 5, then 5 / 2 = 2: the two rows above the one under the bar.
		centerOffset = (int) Math.round((height - itemHeight) / 2.0D);
		halfVisibleRows = height / itemHeight / 2;
		initialized = true;
		
		// Centering is repeated now that centerOffset is known, so the value-0 row lands under the
		// bar.
		minuteAdapter.highlightIndex = centerPosition(minuteList, minuteAdapter.values.length);
		minuteAdapter.chosenPosition = minuteAdapter.highlightIndex;
		hourAdapter.highlightIndex = centerPosition(hourList, hourAdapter.values.length);
		hourAdapter.chosenPosition = hourAdapter.highlightIndex;
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int count = hourAdapter.values.length;
		// The count check makes sure the row offset equals the hour. Example: centered position
		// 1073741808 plus hour 14 gives 1073741822, which shows "14" because it is 14 past a
		// multiple of 24.
		if(count == 24){
			int position = centerPosition(hourList, count);
			position += hour;
			scrollToPosition(hourList, position);
		}
		
		int minute = calendar.get(Calendar.MINUTE);
		count = minuteAdapter.values.length;
		if(count == 60){
			int position = centerPosition(minuteList, count);
			position += minute;
			scrollToPosition(minuteList, position);
		}
		
		return true;
	}

	/**
	 * A click above the highlighted row moves the list up one row and a click below moves it down
	 * one, however far away the clicked row is; clicking the highlighted row does nothing.
	 */
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		ListView lv = (ListView) adapterView;
		TimeAdapter adapter = (TimeAdapter) lv.getAdapter();
		int delta = position - adapter.highlightIndex;
		if (delta < 0)
			scrollToPosition(lv, adapter.highlightIndex - 1);
		else if (delta > 0)
			scrollToPosition(lv, adapter.highlightIndex + 1);
	}
	
	/**
	 * highlightIndex is the position drawn large and chosenPosition the one onClick reads;
	 * scrollToPosition keeps the two equal.
	 */
	private final class TimeAdapter extends BaseAdapter {
		private String[] values = new String[0];
		private int chosenPosition;
		private int highlightIndex;

		public final Object getItem(int position) {
			return getValue(position);
		}

		public final int getCount() {
			// Reports Integer.MAX_VALUE rows so the list seems endless; each position maps to
			// values[position % values.length].
			return Integer.MAX_VALUE;
		}

		/**
		 * If the value cannot be parsed, CacheUtils.parseIntOrDefault gives 0.
		 */
		public final Integer getValue(int position) {
			String val = values[position % values.length];
			return CacheUtils.parseIntOrDefault(val, 0);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView tv;
			// New rows are inflated with a fixed itemHeight; the row itself is the TextView and is
			// stored as its own tag so it can be reused.
			if (convertView == null) {
				view = inflater.inflate(R.layout.timerview_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
				tv = (TextView) view;
				view.setTag(tv);
			} else {
				view = convertView;
				tv = (TextView) view.getTag();
			}
			// Only the highlighted row shows 20sp text; all other rows show 16sp.
			boolean chosen = position == highlightIndex;
			tv.setTextSize(chosen ? 20 : 16);
			tv.setText(values[position % values.length]);
			return view;
		}

		public final void setValues(String[] newValues) {
			// A null or empty array is ignored and the current values are kept.
			if (newValues != null && newValues.length > 0) {
				values = newValues;
			}
		}

	}
	
	public interface OnTimeCancelListener {
	}
	
	public interface OnTimeConfirmListener {
	}
}

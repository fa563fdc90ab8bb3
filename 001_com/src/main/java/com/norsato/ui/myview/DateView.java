/*
 * Shows a date picker made of three wheel-like ListViews for year, month and day, all writing into
 * one shared Calendar. Each NumberAdapter reports Integer.MAX_VALUE rows and maps a position to
 * its values modulo their count, so a list can start near its middle and scroll a very long way in
 * either direction. The constructor fills 1900–2100, 01–12 and the current month's days, and
 * centres each list on today. onPreDraw repeats that centring once the shade height is known.
 * selectItem stores the chosen field and, for a year or month, rebuilds the day list.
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

/**
 * 日期选择列表
 */
public class DateView extends LinearLayout implements View.OnClickListener,
		ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener {
	public interface ConfirmListener {
	}

	public interface CancelListener {
	}

	private final class NumberAdapter extends BaseAdapter {
		/**
		 * Empty until setValues, which ignores null or empty arrays, so once filled it is never
		 * emptied again.
		 */
		private String[] values;
		/**
		 * Absolute list position of the chosen row, which is drawn larger; it lies far beyond
		 * values.length.
		 */
		private int selectedPos;
		/**
		 * Position that onClick reads when confirming; selectItem and centerLists reset it to
		 * selectedPos.
		 */
		private int scrollPos;
		/**
		 * A 0-based index into values, not a list position; centerLists converts it into one.
		 */
		private int initialOffset; // 初始选中位置

		private NumberAdapter() {
			this.values = new String[0];
		}

		@Override
		public final Object getItem(int position) {
			return valueAt(position);
		}

		public final void setValues(String[] numbers) {
			if (numbers != null && numbers.length > 0) {
				values = numbers;
				notifyDataSetChanged();
			}
		}

		@Override
		public final int getCount() {
			// The near-infinite count lets the list scroll like a loop, and every position is
			// folded back with % values.length.
			return Integer.MAX_VALUE;
		}

		public final Integer valueAt(int position) {
			// Example: with the twelve month strings, position 1073741824 gives index 4, the
			// string "05", parsed to 5. Unparsable text yields 0.
			return CacheUtils.parseIntOrDefault(values[position % values.length], 0);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			View outView;
			if (convertView == null) {
				// The inflated root must itself be a TextView, because it is both the row and its
				// own tag.
				outView = inflater.inflate(R.layout.timerview_item, null);
				outView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, itemHeight));
				view = (TextView) outView;
				outView.setTag(view);
			} else {
				view = (TextView) convertView.getTag();
				outView = convertView;
			}

			boolean selected = position == selectedPos;

			// setTextSize(float) is in sp, so the selected row is drawn at 20 and the others at
			// 16.
			view.setTextSize(selected ? 20 : 16);
			view.setText(values[position % values.length]);

			return outView;
		}
	}

	private TextView titleView;
	private Button cancelButton;
	private Button enterButton;
	private ListView yearList;
	private ListView monthList;
	private ListView dayList;
	private View shade;
	private View centerBar;
	private View titleBar;

	private NumberAdapter yearAdapter;
	private NumberAdapter monthAdapter;
	private NumberAdapter dayAdapter;

	private DisplayMetrics metrics;
	private LayoutInflater inflater;

	private Calendar calendar;
	private String titleText;
	private String confirmText;
	private String cancelText;
	private boolean titleHidden;

	private boolean measured; // 是否已经计算过大小

	/**
	 * Stays 0 until onPreDraw runs, so lists centred in the constructor are aligned to the top
	 * until then.
	 */
	private int centerOffset = 0; // 中间栏的偏移量
	private int itemHeight = 0;

	private ConfirmListener enterListener;
	private CancelListener cancelListener;
	private final int minYear = 1900;
	/**
	 * Both bounds are inclusive, which gives 201 year entries.
	 */
	private final int maxYear = 2100;

	/**
	 * A single listener instance serves all three lists and is given this view.
	 */
	private AbsListView.OnScrollListener scrollListener = new DateScrollListener(
			this);

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		metrics = context.getResources().getDisplayMetrics();
		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleable.styleableIds);
		// The indices follow the attribute order in ResourceIds.Styleable.styleableIds. Item
		// height defaults to 40 dp converted with the display metrics.
		titleHidden = a.getBoolean(0, false);
		titleText = a.getString(1);
		itemHeight = a.getDimensionPixelSize(2, AppUtil.dpToPx(metrics, 40));
		confirmText = a.getString(3);
		cancelText = a.getString(4);
		a.recycle();

		calendar = Calendar.getInstance();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.dateview, null));

		centerBar = findViewById(R.id.v_centerbar);
		// The centre bar is exactly one row tall and vertically centred, marking where
		// centerOffset puts the selected row.
		FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, itemHeight);
		barLp.gravity = Gravity.CENTER_VERTICAL;
		centerBar.setLayoutParams(barLp);

		shade = findViewById(R.id.v_shade);
		// The shade's pre-draw callback is the first point at which its measured height is
		// available.
		shade.getViewTreeObserver().addOnPreDrawListener(this);

		titleBar = findViewById(R.id.v_title);

		titleView = (TextView) findViewById(R.id.tv_title);
		if (titleHidden) {
			titleBar.setVisibility(GONE);
		}
		if (!CacheUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
		}

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		if (!CacheUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}
		cancelButton.setOnClickListener(this);

		enterButton = (Button) findViewById(R.id.btn_enter);
		if (!CacheUtils.isEmpty(confirmText)) {
			enterButton.setText(confirmText);
		}
		enterButton.setOnClickListener(this);

		yearList = (ListView) findViewById(R.id.lv_year);
		yearList.setScrollbarFadingEnabled(true);
		monthList = (ListView) findViewById(R.id.lv_month);
		monthList.setScrollbarFadingEnabled(true);
		dayList = (ListView) findViewById(R.id.lv_date);
		dayList.setScrollbarFadingEnabled(true);

		yearAdapter = new NumberAdapter();
		monthAdapter = new NumberAdapter();
		dayAdapter = new NumberAdapter();
		yearList.setAdapter(yearAdapter);
		monthList.setAdapter(monthAdapter);
		dayList.setAdapter(dayAdapter);

		yearList.setOnScrollListener(scrollListener);
		monthList.setOnScrollListener(scrollListener);
		dayList.setOnScrollListener(scrollListener);
		yearList.setOnItemClickListener(this);
		monthList.setOnItemClickListener(this);
		dayList.setOnItemClickListener(this);

		if (yearAdapter.values.length == 0) {
			String[] yearValues = formatRange(minYear, maxYear);
			// Index of the current year in a list that starts at minYear.
			yearAdapter.initialOffset = calendar.get(Calendar.YEAR) - minYear;
			yearAdapter.setValues(yearValues);

			centerLists(yearList);
		}

		if (monthAdapter.values.length == 0) {
			String[] monthValues = formatRange(1, 12);
			// Calendar.MONTH is already 0-based, matching the index of "01" to "12".
			monthAdapter.initialOffset = calendar.get(Calendar.MONTH);
			monthAdapter.setValues(monthValues);

			centerLists(monthList);
		}

		if (dayAdapter.values.length == 0) {
			// Sizes the day list to the current month and, by passing -1, starts it on today.
			setDays(calendar.getActualMaximum(Calendar.DATE), -1);
		}
	}

	/**
	 * 设置可选日期
	 * 
	 * @param max
	 *            最大天数
	 * @param check
	 *            选中项
	 */
	private void setDays(int max, int check) {
		String[] days = formatRange(1, max);
		// -1 takes today's day from the Calendar; any other value is already a 0-based index into
		// days.
		if (-1 == check) {
			dayAdapter.initialOffset = calendar.get(Calendar.DATE) - 1; // 1号对应0下标
		} else {
			dayAdapter.initialOffset = check;
		}

		dayAdapter.setValues(days);
		centerLists(dayList);
	}

	/**
	 * 居中显示
	 * 
	 * @param lists
	 *            需要居中显示的列表
	 */
	private void centerLists(ListView... lists) {
		for (ListView list : lists) {
			NumberAdapter adapter = (NumberAdapter) list.getAdapter();
			int count = list.getAdapter().getCount();
			int size = adapter.values.length;
			int offset = 0;
			// Subtracting the remainder lands on a multiple of size, where values[0] sits. For 12
			// months, 1073741822 % 12 = 2, so position 1073741820 shows "01", and adding
			// initialOffset 4 gives 1073741824, which shows "05".
			if ((offset = (count / 2 - 1) % size) == size) {
				offset = 0;
			}

			// 最大值减去1个偏移量的最大值再加上初始选择值的偏移量
			int initial = Integer.MAX_VALUE / 2 - 1 - offset
					+ adapter.initialOffset;
			// selectItem also writes the value into the Calendar, so centring the year or month
			// list rebuilds and re-centres the day list as well.
			selectItem(list, initial);
			adapter.selectedPos = initial;
			adapter.scrollPos = adapter.selectedPos;
		}
	}

	void selectItem(ListView list, int selectedPos) {
		NumberAdapter adapter = (NumberAdapter) list.getAdapter();

		// A negative position leaves selectedPos as it was. The redraw then updates which row gets
		// the larger text.
		adapter.selectedPos = selectedPos >= 0 ? selectedPos
				: adapter.selectedPos;
		adapter.scrollPos = adapter.selectedPos;
		adapter.notifyDataSetChanged();

		// Places the row centerOffset pixels below the top of the list, which lines it up with the
		// centre bar once onPreDraw has set the offset.
		list.setSelectionFromTop(selectedPos, centerOffset);

		if (list == yearList) {
			// The old day is kept so it can be restored, clamped to the new month's length.
			int date = calendar.get(Calendar.DATE);

			calendar.set(Calendar.YEAR, adapter.valueAt(selectedPos)
					.intValue());
			// Setting day 1 before the Calendar next resolves keeps a day such as 29 February from
			// rolling into March in the new year.
			calendar.set(Calendar.DATE, 1);

			// Example: day 29 of February, then a year whose February has 28 days. The maximum is
			// 28, so date becomes 28 and the day list is rebuilt with 28 entries starting at index
			// 27.
			date = date <= calendar.getActualMaximum(Calendar.DATE) ? date : calendar
					.getActualMaximum(Calendar.DATE);
			setDays(calendar.getActualMaximum(Calendar.DATE), date - 1);
		} else if (list == monthList) {
			int date = calendar.get(Calendar.DATE);
			int month = adapter.valueAt(selectedPos).intValue() - 1; // 月份从0开始
			// Day 1 is set before the month so that, for example, day 31 moved into a 30-day month
			// does not spill into the next month.
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, month);

			date = date <= calendar.getActualMaximum(Calendar.DATE) ? date : calendar
					.getActualMaximum(Calendar.DATE);

			setDays(calendar.getActualMaximum(Calendar.DATE), date - 1);
		} else { // dayList
			// Only the Calendar's day changes here; the day list is not rebuilt.
			calendar.set(Calendar.DATE, adapter.valueAt(selectedPos).intValue());
		}
	}

	private static String[] formatRange(int min, int max) {
		String[] result = new String[max - min + 1];
		for (int i = 0; i < result.length; i++) {
			int number = i + min;
			// Numbers below 10 get a leading zero, so formatRange(1, 12) yields "01" to "12"; the
			// array holds max - min + 1 entries.
			result[i] = number < 10 ? "0" + number : CacheUtils.toText(number);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		if (enterButton == v && enterListener != null) {
			// Confirm reads each list's value at scrollPos, not at selectedPos.
			yearAdapter.valueAt(yearAdapter.scrollPos).intValue();
			monthAdapter.valueAt(monthAdapter.scrollPos).intValue();
			dayAdapter.valueAt(dayAdapter.scrollPos).intValue();
		} else if (cancelButton == v && cancelListener != null) {
		}
	}

	int halfVisibleRows;

	@Override
	public boolean onPreDraw() {
		// Runs only once. For a 200px shade with 40px items: centerOffset = 80, and
		// halfVisibleRows = 200 / 40 / 2 = 2, the rows above the centred one. itemHeight must not
		// be 0.
		if (!measured) {
			int height = shade.getMeasuredHeight();
			centerOffset = (int) Math.round((height - itemHeight) / 2d);
			halfVisibleRows = height / itemHeight / 2;
			measured = true;
			// Re-centres all three lists now that centerOffset is real, since the constructor's
			// centring ran with an offset of 0.
			centerLists(yearList, monthList, dayList);
		}
		// Returning true lets this frame draw. The listener stays registered but does nothing
		// after its first run.
		return true;
	}

	@Override
	public void onItemClick(AdapterView< ? > parent, View view, int position,
			long id) {
		ListView list = (ListView) parent;
		NumberAdapter adapter = (NumberAdapter) list.getAdapter();
		// The selection moves one step toward the tapped row whatever the distance, so a tap three
		// rows below advances it by only one.
		int delta = position - adapter.selectedPos;
		if (delta < 0) {
			selectItem(list, adapter.selectedPos - 1);
		} else if (delta > 0) {
			selectItem(list, adapter.selectedPos + 1);
		}
	}
}

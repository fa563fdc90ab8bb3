/*
 * A swipeable month calendar: a ViewPager whose page index counts months since January 1900 shows
 * one MonthFragment per month, and each fragment builds a header, a weekday row and a 6x7 grid of
 * day cells before asking the enclosing view to fill them through drawMonth. setup must run first;
 * it creates the pager, a hidden month picker panel and, unless a stored preference says it was
 * dismissed, a swipe-hint overlay. Drawing goes through the shared fields year, month and
 * firstOfMonth, which are set just before each drawMonth call. Callers can add coloured day marks,
 * attach a DayBinder that sees every shown cell, and call notifyChanged to redraw loaded pages.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The view is also its own click listener, handling taps on the picker's toggle strip and on the
 * hint overlay.
 */
public class CalendarView extends FrameLayout implements View.OnClickListener {
	public interface DateSelectListener {
		void onDateSelected(Date date);
	}
	/**
	 * Called from bindDay after a cell's default text, colour and background are set but before
	 * any mark is applied, so a mark on that day overrides whatever the binder writes.
	 */
	public interface DayBinder {
		void bindDay(Date date, TextView dayView);
	}

	/**
	 * Used for the month header background, the weekday names, the month picker labels and the
	 * coloured part of the today label.
	 */
	private final int accentColor = Color.parseColor("#48bb88");
	private final int whiteColor = Color.parseColor("#ffffff");

	private final int weekBgColor = this.whiteColor;
	private final int weekTextColor = this.accentColor;
	private final int dayTextColor = Color.parseColor("#ff564b4b");
	private final int monthLabelColor = Color.parseColor("#FA6648");
	/**
	 * Only created by setup when showHint is true; otherwise it stays null.
	 */
	FrameLayout overlayHint;
	/**
	 * Set false at the start of every panel or hint animation, and set true again in
	 * onPanelAnimationEnd.
	 */
	boolean interactive = true;
	private boolean showHint = true;
	/**
	 * Key in the default shared preferences; onClick writes false under it once the hint is
	 * tapped, and setup reads it with true as the default.
	 */
	private String hintPrefKey = "flag_calendar_user";
	private SharedPreferences prefs;

	/**
	 * Page i is the month i months after January 1900, so the 2400 pages cover 200 years, from
	 * January 1900 (page 0) to December 2099 (page 2399).
	 */
	private final class CalendarPagerAdapter extends FragmentStatePagerAdapter {
		public CalendarPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2400;
		}

		@Override
		public Fragment getItem(int position) {
			return new MonthFragment().newInstance(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The first child of the fragment's view is taken as the month layout, the same
			// assumption notifyChanged makes about the pager's children; notifyChanged redraws
			// this layout first.
			ViewGroup fragmentView = (ViewGroup) ((Fragment) object).getView();
			if (fragmentView != null) currentLayout = (LinearLayout) fragmentView.getChildAt(0);
		}
	}

	/**
	 * Public and static, so the fragment manager can build it again when the activity is
	 * recreated. Its CalendarView is the parent of the pager it is placed in.
	 */
	public static class MonthFragment extends Fragment {
		/**
		 * Months since January 1900, the same index the adapter passes in.
		 */
		private int page;

		public MonthFragment newInstance(int page) {
			MonthFragment fragment = new MonthFragment();
			Bundle args = new Bundle();
			args.putInt("page", page);
			fragment.setArguments(args);
			return fragment;
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The arguments always hold "page" because newInstance sets them.
			this.page = getArguments().getInt("page");
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A page restored with the activity before its calendar is set up again has no pager
			// yet; the new pager makes its own pages.
			if (container == null) return null;
			// setup adds the pager straight to the CalendarView, so the container's parent is that
			// view.
			CalendarView calendar = (CalendarView) container.getParent();
			// The static context belongs to the most recently constructed CalendarView.
			LinearLayout root = new LinearLayout(CalendarView.context);
			root.setOrientation(LinearLayout.VERTICAL);
			// Each page is as tall as the screen is wide, matching the pager height set in setup.
			root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CalendarView.screenWidth));
			// These write the enclosing view's shared year, month and firstOfMonth, which
			// drawMonth reads. They must be set before the drawMonth call below. Example: page
			// 1382 gives year 115 (2015) and month 2 (March).
			calendar.year = page / 12;
			calendar.month = (page) % 12;
			calendar.firstOfMonth = new Date(calendar.year, calendar.month, 1);
			// This plain tag holds the 1-based month as text; the keyed tag that bindPage reads is
			// set later by drawMonth.
			root.setTag(CacheUtils.toText(Integer.valueOf(calendar.month + 1)));
			LinearLayout header = new LinearLayout(CalendarView.context);
			header.setBackgroundColor(calendar.accentColor);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 0f));
			root.addView(header);
			if (calendar.headerClickable) header.setOnClickListener(new CalendarHeaderClickListener(calendar));
			TextView headerText = new TextView(CalendarView.context);
			headerText.setGravity(android.view.Gravity.CENTER);
			headerText.setTextSize(14);
			headerText.setTextColor(calendar.whiteColor);
			headerText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPx(calendar.resources
					.getDisplayMetrics(), 40), 0f));
			header.addView(headerText);
			LinearLayout weekRow = new LinearLayout(CalendarView.context);
			weekRow.setBackgroundColor(calendar.weekBgColor);
			weekRow.setOrientation(LinearLayout.HORIZONTAL);
			// The header takes its own height with weight 0; the remaining height is split 0.7 to
			// 7 between the weekday row and the day grid.
			weekRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.7f));
			root.addView(weekRow);
			LinearLayout calBody = new LinearLayout(CalendarView.context);
			calBody.setOrientation(LinearLayout.VERTICAL);
			calBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 7f));
			root.addView(calBody);
			calBody.setBackgroundDrawable(calendar.resources.getDrawable(R.drawable.calendar_bg));
			for (int i = 0; i < 7; i++) {
				TextView weekName = new TextView(CalendarView.context);
				weekName.setGravity(android.view.Gravity.CENTER);
				weekName.setText(calendar.weekNames[i]);
				weekName.getPaint().setFakeBoldText(true);
				weekName.setTextColor(calendar.weekTextColor);
				weekName.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
				weekRow.addView(weekName);
			}
			// Six rows of seven give 42 cells, enough for any month: 31 days plus at most 6
			// leading days is 37.
			for (int ri = 0; ri < 6; ri++) {
				LinearLayout row = new LinearLayout(CalendarView.context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
				calBody.addView(row);
				for (int li = 0; li < 7; li++) {
					TextView dayView = new TextView(CalendarView.context);
					dayView.setGravity(android.view.Gravity.CENTER);
					dayView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
					row.addView(dayView);
					dayView.setOnClickListener(new DateCellClickListener(calendar, root));
				}
			}
			// drawMonth and dayViewAt depend on the child order built above: header at index 0,
			// weekday row at 1, day grid at 2.
			calendar.drawMonth(root);
			return root;
		}
	}

	/**
	 * Shared by every page and overwritten on each draw, so it only reflects the page drawn last.
	 */
	private String[][] dayStrings = new String[6][7];
	private Date firstOfMonth;
	Date pickedDate;
	private final int rowCount = 6;
	private final int columnCount = 7;
	private int year;
	private int month;
	private final String firstDayText = "01";
	private LinearLayout monthGrid;
	private LinearLayout currentLayout;
	private View toggleView;
	/**
	 * Static, so every instance shares the width set by the latest init call.
	 */
	private static int screenWidth;
	DateSelectListener dateListener;
	private String titlePrefix = "";
	private static Context context;
	/**
	 * Sunday first, matching Date.getDay where Sunday is 0, so getDay of the 1st equals the number
	 * of leading cells in row 0.
	 */
	private String[] weekNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private Drawable dayBg;
	private Drawable weekendBg;
	private Drawable todayBg;
	ViewPager viewPager;
	FrameLayout pickerPanel;
	private DayBinder dayBinder;
	/**
	 * Keyed by yyyy-MM-dd strings with DayMark values, so each day holds at most one mark and a
	 * later addMark for the same day replaces the earlier one.
	 */
	private Map marks = new HashMap();
	private FragmentManager fragmentManager;
	private Resources resources;
	private CalendarPagerAdapter adapter;
	/**
	 * Parses the yyyy-MM-dd cell strings back into Dates in bindDay.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final String todayLabel = "今天";
	private boolean headerClickable;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.resources = getResources();
		screenWidth = resources.getDisplayMetrics().widthPixels;
		CalendarView.context = context;
	}

	/**
	 * Needs setup to have created pickerPanel. Starts a 300 ms slide-in on the picker and blocks
	 * interaction until onPanelAnimationEnd runs.
	 */
	public final void showPanel() {
		this.interactive = false;
		Animation anim = AnimationUtils.loadAnimation(CalendarView.context, R.anim.slide_up_in);
		anim.setDuration(300);
		anim.setAnimationListener(new CalendarAnimationListener(this));
		// Cancels a slide that is still running so the new one starts from its first frame.
		this.pickerPanel.clearAnimation();
		this.pickerPanel.startAnimation(anim);
	}

	public final void hidePanel() {
		this.interactive = false;
		Animation anim = AnimationUtils.loadAnimation(CalendarView.context, R.anim.slide_down_out);
		anim.setDuration(300);
		anim.setAnimationListener(new SlideDownListener(this));
		this.pickerPanel.clearAnimation();
		this.pickerPanel.startAnimation(anim);
	}

	/** Runs when the month picker has finished sliding in or out. */
	final void onPanelAnimationEnd() {
		this.interactive = true;
	}

	@Override
	public void onClick(View view) {
		// The picker's current visibility decides the direction: a visible panel slides out, a
		// hidden one slides in.
		if (this.toggleView == view) {
			if (this.pickerPanel.getVisibility() == View.VISIBLE) {
				hidePanel();
			} else {
				showPanel();
			}
		} else if (this.overlayHint == view) {
			// hide the swipe hint for good
			this.showHint = false;
			// commit writes synchronously, so the next setup reads false and builds no hint.
			prefs.edit().putBoolean(hintPrefKey, false).commit();
			this.interactive = false;
			Animation anim = AnimationUtils.loadAnimation(CalendarView.context, R.anim.fade_out);
			anim.setDuration(300);
			anim.setAnimationListener(new HintFadeOutListener(this));
			this.overlayHint.clearAnimation();
			this.overlayHint.startAnimation(anim);
		}
	}

	/**
	 * Builds the 3x4 month picker as a panel the size of the pager. It is added after the pager,
	 * so in this FrameLayout it draws on top of it.
	 */
	private void buildMonthPicker() {
		this.pickerPanel = new FrameLayout(context);
		// The picker starts hidden until the toggle is tapped.
		this.pickerPanel.setVisibility(View.GONE);
		this.pickerPanel.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth, 1f));
		this.addView(this.pickerPanel);
		LinearLayout pickerColumn = new LinearLayout(context);
		pickerColumn.setOrientation(LinearLayout.VERTICAL);
		pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1f));
		this.pickerPanel.addView(pickerColumn);
		// A 40 dp strip, the same height as a month header, at the top of the panel; taps go to
		// onClick, which slides the panel in or out.
		this.toggleView = new View(context);
		toggleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPx(resources
				.getDisplayMetrics(), 40), 0f));
		pickerColumn.addView(toggleView);
		this.toggleView.setOnClickListener(this);
		this.monthGrid = new LinearLayout(context);
		this.monthGrid.setOrientation(LinearLayout.VERTICAL);
		this.monthGrid.setBackgroundColor(Color.WHITE);
		this.monthGrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1f));
		pickerColumn.addView(this.monthGrid);
		Date now = new Date();
		// Date.getMonth is 0-based while the matrix holds 1-based months, hence the -1 for tags
		// and the colour check. Example: in March getMonth is 2, so the label "3月" with tag 2 gets
		// the highlight colour.
		int currentMonth = now.getMonth();
		int[][] monthMatrix = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 } };
		for (int i = 0; i < 3; i++) {
			LinearLayout monthRow = new LinearLayout(context);
			monthRow.setOrientation(LinearLayout.HORIZONTAL);
			monthRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, 1f));
			this.monthGrid.addView(monthRow);
			for (int j = 0; j < 4; j++) {
				TextView monthLabel = new TextView(context);
				monthLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT, 1f));
				monthLabel.setGravity(android.view.Gravity.CENTER);
				String monthName = CacheUtils.intToString((monthMatrix[i][j]));
				monthLabel.setBackgroundResource(R.drawable.style_bg_calendar_month);
				monthLabel.setText(monthName + "月");
				monthLabel.setTag(monthMatrix[i][j] - 1);
				monthLabel.setTextColor(currentMonth == (monthMatrix[i][j] - 1)
						? Color.parseColor("#ea9f90")
						: this.accentColor);
				monthLabel.setTextSize(16);
				monthRow.addView(monthLabel);
				monthLabel.setOnClickListener(new YearItemClickListener(this));
			}
		}
		View lineFooter = new View(context);
		lineFooter.setBackgroundColor(Color.parseColor("#bfbcbb"));
		lineFooter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
		this.monthGrid.addView(lineFooter);
	}

	/**
	 * Must run before goToDate, showPanel, hidePanel or notifyChanged, which use the views built
	 * here. removeAllViews lets a repeated call rebuild everything. Children are stacked pager,
	 * picker, then hint on top.
	 */
	public final void setup(FragmentManager fragmentManager, Date initDate) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.showHint = prefs.getBoolean(hintPrefKey, true);
		headerClickable = true;
		this.removeAllViews();
		this.dayBg = this.resources.getDrawable(R.drawable.calendar_day_bg);
		this.weekendBg = this.resources.getDrawable(R.drawable.calendar_day_bg_sp);
		this.todayBg = this.resources.getDrawable(R.drawable.style_bg_border_rect_maincolor);
		this.viewPager = new ViewPager(context);
		this.fragmentManager = fragmentManager;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenWidth);
		this.viewPager.setLayoutParams(layoutParams);
		// The adapter places fragments into its container by the container's id, so the pager
		// needs one.
		this.viewPager.setId(R.id.calendarView);
		this.viewPager.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		int currentMonthIndex = CalendarView.currentMonthIndex();
		// The page index is the year offset times 12 plus the 0-based month. Example: December
		// 1999 gives 99 * 12 + 11 = 1199. A null date opens the current month.
		int pageIndex = initDate != null ? initDate.getYear() * 12 + initDate.getMonth() : currentMonthIndex;
		this.adapter = new CalendarPagerAdapter(this.fragmentManager);
		this.viewPager.setAdapter(this.adapter);
		this.viewPager.setCurrentItem(pageIndex);
		this.addView(this.viewPager);
		this.buildMonthPicker();
		// hint
		if (showHint) {
			this.overlayHint = new FrameLayout(context);
			this.overlayHint.setOnClickListener(this);
			this.overlayHint
					.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth, 1f));
			this.overlayHint.setBackgroundColor(resources.getColor(R.color.black_halfalpha));
			this.addView(this.overlayHint);
			TextView tv = new TextView(CalendarView.context);
			tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(18);
			tv.setText("<<\t左右滑动切换月份\t>>");
			this.overlayHint.addView(tv);
		}
	}

	public final void goToDate(Date date) {
		int currentMonthIndex = currentMonthIndex();
		// Same index rule as setup, but the pager scrolls smoothly to the page.
		int pageIndex = date != null ? date.getYear() * 12 + date.getMonth() : currentMonthIndex;
		this.viewPager.setCurrentItem(pageIndex, true);
	}

	public final void setDateSelectListener(DateSelectListener listener) {
		this.dateListener = listener;
	}

	public final void setDayBinder(DayBinder binder) {
		this.dayBinder = binder;
	}

	/**
	 * Fills the 6x7 grid for this.year, this.month and firstOfMonth (the 1st of that month). The
	 * callers set those fields first. Cells get leading days of the previous month, the month
	 * itself, then days of the next month. Each cell's tag is the day as yyyy-MM-dd.
	 */
	private void drawMonth(LinearLayout layout) {
		Date today = new Date();
		String todayStr = format(today);
		int todayNum = today.getDate();
		// The header text is the first child of the header, which is child 0 of the page root.
		TextView headerView = (TextView) ((LinearLayout) layout.getChildAt(0)).getChildAt(0);
		int calYear = this.year + 1900;
		int calMonth = this.month + 1;
		String monthText = calMonth + "月";
		String headerLabel = calYear + "年\t" + monthText;
		if (!CacheUtils.isEmpty(this.titlePrefix)) headerLabel = this.titlePrefix + "\t"
				+ headerLabel;
		SpannableStringBuilder ssb = new SpannableStringBuilder(headerLabel);
		// Used to enlarge only the month part. Example: "2015年\t3月" finds "3月" at 6, so characters
		// 6 to 8 get 16 dp text against the header's 14.
		int monthStart = headerLabel.indexOf(monthText);
		int monthEnd = monthText.length() + monthStart;
		ssb.setSpan(new AbsoluteSizeSpan(16, true), monthStart, monthEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		headerView.setText(ssb);
		// bindPage reads this page index back to restore year and month before redrawing.
		layout.setTag(R.id.caleandarTag, this.year * 12 + this.month);
		// Example: if the 1st is a Wednesday, getDay is 3, so three leading cells show the
		// previous month; after a 31-day month they read 29, 30, 31, from 31 - 3 + 1 = 29.
		int startOffset = firstOfMonth.getDay();
		int totalDays = CalendarView
				.daysInMonth(firstOfMonth.getYear(), firstOfMonth.getMonth());
		int nextMonthDay = 1;
		int currentDay = 1;
		for (int ri = 0; ri < rowCount; ++ri) {
			for (int li = 0; li < columnCount; ++li) {
				// This branch runs once, at the first cell, and fills all leading cells at once.
				// Setting li to startOffset - 1 lets the loop's increment land on the first cell
				// of the month.
				if ((ri == 0) && (li == 0) && (startOffset != 0)) {
					int prevMonthYear;
					int prevMonthNum;
					// January's leading days come from December of the year before.
					if (this.month == 0) {
						prevMonthYear = this.firstOfMonth.getYear() - 1;
						prevMonthNum = 11;
					} else {
						prevMonthYear = this.firstOfMonth.getYear();
						prevMonthNum = this.firstOfMonth.getMonth() - 1;
					}
					int prevMonthLast = CalendarView.daysInMonth(prevMonthYear, prevMonthNum);
					int prevStart = prevMonthLast - startOffset + 1;
					for (int fillIdx = 0; fillIdx < startOffset; ++fillIdx) {
						int fillDay = prevStart + fillIdx;
						TextView dayCell = dayViewAt(0, fillIdx, layout);
						dayCell.setText((Integer.toString(fillDay)));
						dayCell.setTextColor(Color.LTGRAY);
						dayStrings[0][fillIdx] = formatDate(prevMonthYear, prevMonthNum, fillDay);
						dayCell.setTag(dayStrings[0][fillIdx]);
						setMonthLabel(dayStrings[0][fillIdx], dayCell, 0);
						applyDayBackground(dayCell, fillIdx);
						bindDay(dayStrings[0][fillIdx], dayCell);
						if (marks.get(dayStrings[0][fillIdx]) != null) applyMark(dayStrings[0][fillIdx],
								dayCell);
					}
					li = startOffset - 1;
					continue;
				}
				TextView dayCell = dayViewAt(ri, li, layout);
				// Cells take the month's own days until totalDays is used up; each remaining cell
				// counts the next month up from 1.
				if (currentDay <= totalDays) {
					dayStrings[ri][li] = formatDate(firstOfMonth.getYear(), this.firstOfMonth.getMonth(),
							currentDay);
					dayCell.setText(Integer.toString(currentDay));
					dayCell.setTextColor(this.dayTextColor);
					dayCell.setTag(dayStrings[ri][li]);
					setMonthLabel(dayStrings[ri][li], dayCell, 1);
					applyDayBackground(dayCell, li);
					// Today's cell gets a border background and two lines, the day number and the
					// today label, with only the label coloured; the label's length is 2, hence
					// todayStart + 2.
					if (todayStr.equals(dayStrings[ri][li])) {
						dayCell.setBackgroundDrawable(todayBg);
						String label = todayNum + "\n" + todayLabel;
						SpannableStringBuilder spanLabel = new SpannableStringBuilder(label);
						int todayStart = label.indexOf(todayLabel);
						spanLabel.setSpan(new ForegroundColorSpan(this.weekTextColor), todayStart,
								todayStart + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						dayCell.setText(spanLabel);
					}
					bindDay(dayStrings[ri][li], dayCell);
					if (marks.get(dayStrings[ri][li]) != null) applyMark(dayStrings[ri][li], dayCell);
					++currentDay;
					continue;
				}
				// December's trailing days fall in January of the next year.
				if (this.month == 11) dayStrings[ri][li] = formatDate(firstOfMonth.getYear() + 1, 0,
						nextMonthDay);
				else dayStrings[ri][li] = formatDate(firstOfMonth.getYear(),
						firstOfMonth.getMonth() + 1, nextMonthDay);
				dayCell.setText(Integer.toString(nextMonthDay));
				dayCell.setTextColor(Color.LTGRAY);
				dayCell.setTag(dayStrings[ri][li]);
				setMonthLabel(dayStrings[ri][li], dayCell, 2);
				applyDayBackground(dayCell, li);
				bindDay(dayStrings[ri][li], dayCell);
				if (marks.get(dayStrings[ri][li]) != null) applyMark(dayStrings[ri][li], dayCell);
				++nextMonthDay;
			}
		}
	}

	/**
	 * Hands the day to the binder: every day shown, the other months' leading and trailing ones too,
	 * since they can be picked as well. If parsing fails, it is not called for that cell.
	 */
	private void bindDay(String dateStr, TextView dayView) {
		try {
			if (dayBinder != null) dayBinder.bindDay(dateFormat.parse(dateStr), dayView);
		} catch (ParseException e) {
		}
	}

	/**
	 * Columns 0 and 6 are Sunday and Saturday in the Sunday-first grid, so they get the weekend
	 * background.
	 */
	private void applyDayBackground(View day, int columnIdx) {
		if ((columnIdx == 0) || (6 == columnIdx)) day.setBackgroundDrawable(weekendBg);
		else
		day.setBackgroundDrawable(this.dayBg);
	}

	/**
	 * A mark's text replaces the cell text when it is non-empty, and its flat colour replaces the
	 * cell background drawable, the today border included.
	 */
	private void applyMark(String dateStr, TextView dayView) {
		DayMark mark = (DayMark) this.marks.get(dateStr);
		if (mark != null) {
			if (!CacheUtils.isEmpty(mark.text)) dayView.setText(mark.text);
			int bgColor = mark.backgroundColor;
			int textColor = mark.textColor;
			dayView.setBackgroundColor(bgColor);
			dayView.setTextColor(textColor);
		}
	}

	/**
	 * On the 1st of any month the day number is replaced by the month name. monthOffset is 0 for
	 * the previous month, 1 for this one and 2 for the next. Example: with month 2 (March) the 1st
	 * of March shows "3月" in monthLabelColor and the 1st of April shows "4月" in grey; for December
	 * the next month's 13 becomes 1.
	 */
	private void setMonthLabel(String dateStr, TextView dayView, int monthOffset) {
		String[] parts = dateStr.split("-");
		if (parts[2].equals("01")) {
			int monthNum = this.month + monthOffset;
			if (monthNum > 12) monthNum = 1;
			dayView.setText(monthNum + "月");
			dayView.setTextColor(1 == monthOffset ? this.monthLabelColor : Color.LTGRAY);
		}
	}

	// page index: months counted from January 1900
	private static int currentMonthIndex() {
		Calendar cal = Calendar.getInstance();
		int startYear = 1900;
		int currentYear = cal.get(Calendar.YEAR);
		int currentIndex = (currentYear - startYear) * 12;
		// Example: January 2024 gives (2024 - 1900) * 12 + 0 = 1488.
		return (cal.get(Calendar.MONTH)) + currentIndex;
	}

	/**
	 * Takes a year offset from 1900 and a 0-based month. clear() resets every other field before
	 * the two are set, and getActualMaximum returns the month's length. Example: (124, 1) is
	 * February 2024 and gives 29.
	 */
	private static int daysInMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR, (year + 1900));
		cal.set(Calendar.MONTH, month);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static String format(Date date) {
		return CalendarView.formatDate(date.getYear(), date.getMonth(), date.getDate());
	}

	/**
	 * Turns a year offset, a 0-based month and a day into the key used for cell tags and marks.
	 * Example: (115, 2, 7) gives "2015-03-07".
	 */
	private static String formatDate(int yearOffset, int month, int day) {
		String formattedYear = CalendarView.padNumber((yearOffset + 1900), 4);
		String formattedMonth = CalendarView.padNumber((month + 1), 2);
		String formattedDay = CalendarView.padNumber(day, 2);
		return formattedYear + "-" + formattedMonth + "-" + formattedDay;
	}

	/**
	 * Pads with zeros for widths 2 and 4; any other width gives the plain number.
	 */
	private static String padNumber(int value, int digits) {
		switch (digits) {
			case 2:
				if (value < 10) return "0" + value;
				return "" + value;
			case 4:
				if (value < 10) return "000" + value;
				if ((value < 100) && (value > 10)) return "00" + value;
				if ((value < 1000) && (value > 100)) return "0" + value;
				return "" + value;
		}
		return "" + value;
	}

	private static TextView dayViewAt(int row, int column, LinearLayout root) {
		// Child 2 of a page root is the day grid built in MonthFragment.
		LinearLayout rowContainer = (LinearLayout) root.getChildAt(2);
		LinearLayout rowLayout = (LinearLayout) rowContainer.getChildAt(row);
		return (TextView) rowLayout.getChildAt(column);
	}

	private final class DayMark {
		/**
		 * Kept so addMark can derive the map key from it.
		 */
		final Date date;
		final String text;
		final int backgroundColor;
		final int textColor;

		public DayMark(Date date, String text, int bgColor) {
			this.date = date;
			this.text = text;
			this.backgroundColor = bgColor;
			// Every mark uses white as its text colour.
			this.textColor = Color.WHITE;
		}
	}

	/**
	 * The mark text is the day number, then the label on a second line when one is given. Example:
	 * the 7th with label "A" shows "7\nA". Marks only appear on the next draw, so call
	 * notifyChanged after adding.
	 */
	public final void addMark(Date date, int bgColor, String label) {
		CalendarView.DayMark mark = new CalendarView.DayMark(date, date.getDate() + (CacheUtils
				.isEmpty(label) ? "" : "\n" + label), bgColor);
		this.marks.put(CalendarView.format(mark.date), mark);
	}

	public final void clearMarks() {
		this.marks.clear();
	}

	public final void notifyChanged() {
		// Nothing has been drawn until the pager has shown a primary page.
		if (currentLayout == null) return;
		bindPage(currentLayout);
		// redraw the other loaded pages after a short delay
		for (int page = 0; page < 3; page++) {
			LinearLayout child = (LinearLayout) ((FrameLayout) viewPager.getChildAt(page))
					.getChildAt(0);
			if (child != null && child != currentLayout) {
				postDelayed(new CalendarRefreshRunnable(this, child), 300);
			}
		}
	}

	/**
	 * Restores year, month and firstOfMonth from the layout's page-index tag before drawing.
	 * Example: tag 1382 gives year 115 and month 2.
	 */
	final void bindPage(LinearLayout layout) {
		// The tag is stored as an Integer; it goes through text before it is parsed back.
		int pageIndex = CacheUtils.parseInt(CacheUtils.toText(layout.getTag(R.id.caleandarTag)));
		this.year = pageIndex / 12;
		this.month = pageIndex % 12;
		this.firstOfMonth = new Date(year, month, 1);
		drawMonth(layout);
	}
}

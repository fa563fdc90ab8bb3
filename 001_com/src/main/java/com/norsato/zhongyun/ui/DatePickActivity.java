/*
 * Shows a calendar for picking a departure date, with the incoming "deptDate" marked as "去程" and
 * echoed in the go radio button's text. The return-trip button is hidden. onCreate hands the
 * activity to the calendar's date-select listener, its day styler and a slide-in task posted after
 * 100 ms. The static helpers take the activity as a parameter so those outside classes can check
 * which dates are allowed and send the chosen date back.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.CalendarView;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;

import java.util.Date;

public class DatePickActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private boolean isGo;
	String fromClassName;
	Date departDate;
	RadioButton goRadio;
	FragmentManager fragmentManager;
	private RadioButton backRadio;
	CalendarView calendarView;
	/**
	 * Captured once when the activity is created; isSelectable compares against this instant.
	 */
	Date today = new Date();
	int mainColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datepick);
		initHeader("选择出发日期");
		this.goRadio = ((RadioButton) this.findViewById(R.id.rb_go));
		this.backRadio = ((RadioButton) this.findViewById(R.id.rb_back));
		this.calendarView = ((CalendarView) this.findViewById(R.id.calendarP));
		this.goRadio.setOnClickListener(this);
		this.backRadio.setOnClickListener(this);
		this.rightHeadView = (ImageButton) this.findViewById(R.id.v_headRight);
		this.resources = this.getResources();
		this.fragmentManager = this.getSupportFragmentManager();
		this.mainColor = this.resources.getColor(R.color.main_color);
		Intent intent = this.getIntent();
		this.fromClassName = intent.getStringExtra("fromclass");
		this.departDate = (Date) intent.getSerializableExtra("deptDate");
		// Defaults to true when the extra is absent; only then is the go button checked.
		this.isGo = intent.getBooleanExtra("isgo", true);
		this.goRadio.setBackgroundColor(Color.TRANSPARENT);
		this.goRadio.setText(new StringBuilder("出发时间")
				.append(formatDate(this.departDate)).toString());
		this.backRadio.setVisibility(View.GONE);
		this.calendarView.addMark(this.departDate, this.mainColor, "去程");
		if (this.isGo)
			this.goRadio.setChecked(true);

		this.calendarView
				.setDateSelectListener(new DatePickDateSelectListener(this));
		this.calendarView.setDayBinder(new DatePickDayStyler(this));
		this.rightHeadView.postDelayed(new DatePickSlideInTask(this), 100L);
	}

	public void onClick(View v) {
	}

	static String formatDate(Date date) {
		// The two leading line breaks put the date on its own line below the radio button's label.
		return new StringBuilder("\n\n").append(AppUtil.formatDate(date))
				.toString();
	}

	// Only today and later dates can be picked.
	static boolean isSelectable(DatePickActivity activity, Date date) {
		// The isToday check covers earlier times on the current day. Example: if the screen opened
		// at 10:00, today at 00:00 is before today but still selectable.
		return !date.before(activity.today) || DateUtils.isToday(date.getTime());
	}

	// Returns the picked date to the activity named by "fromclass".
	static void returnSelectedDate(DatePickActivity activity) {
		try {
			// The result intent targets the class named by the "fromclass" extra; if that class is
			// not found the error is logged and the activity stays open.
			Intent intent = new Intent(activity, Class.forName(activity.fromClassName));
			intent.putExtra("deptDate", activity.departDate);
			activity.finishWithResult(RESULT_OK, intent);
			activity.finish();
			activity.animateBack();
		} catch (ClassNotFoundException e) {
			BuyApplication.logger.error(e.getMessage());
		}
	}
}

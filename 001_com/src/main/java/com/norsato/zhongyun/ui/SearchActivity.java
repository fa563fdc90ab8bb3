/*
 * Serves the ticket search tab: the user picks a start station, a destination and a departure date
 * through separate activities, and the search button opens CoachMessageActivity with those values.
 * onActivityResult maps request codes 1, 2 and 3 to start, destination and date. startCode, not
 * the start label, is what gets sent and recorded. On creation the screen also starts one of two
 * news threads, chosen by how old the last fetch is, and sets the departure date to one day after
 * now.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.ticket.KyStation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchActivity extends MyTabActivity implements View.OnClickListener,
		MyTabActivity.TabChild {

	private TextView startView;
	private TextView destView;
	private View dateView;
	private TextView timeView;
	private Button searchButton;
	View newsView;
	TextView newsTextView;
	private KyStation startStation;
	private String startCode;
	List newsList;
	private Date deptDate;
	MessageStore messageService;
	Date lastUpdate;
	Handler handler = new SearchNewsHandler(this);
	/**
	 * Both threads are built once per instance, and onCreate starts at most one of them, once.
	 */
	Thread updateThread = new Thread(new LocalNewsTextTask(
			this));
	private Thread loadThread = new Thread(new NewsFetchTask(
			this));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		findTabViews();
		this.messageService = ((MessageStore) appComponent
				.getComponent(MessageStore.class));

		// Times are in milliseconds. A last fetch time of 0 means news was never fetched, so it is
		// fetched with no lastUpdate. If the last fetch is over 2 minutes (120000 ms) old,
		// lastUpdate is the newest stored news' time. Otherwise only local news is shown.
		long time = this.messageService.getLastFetchTime();
		if (time == 0) {
			this.lastUpdate = null;
			this.loadThread.start();
		} else if (System.currentTimeMillis() - time > 120000L) {
			// If no news is stored, the fetch runs with no lastUpdate, as on first launch.
			time = this.messageService.getNewestNewsTime();
			if (time == 0) {
				this.lastUpdate = null;
				this.loadThread.start();
			} else {
				this.lastUpdate = new Date(time);
				this.loadThread.start();
			}
		} else {
			this.updateThread.start();
		}
		Calendar calendar = Calendar.getInstance();
		// The default departure date is tomorrow at the current time of day.
		calendar.add(Calendar.DATE, 1);
		this.deptDate = calendar.getTime();

		String timetitle = AppUtil.formatDate(deptDate);
		timeView.setText(timetitle);
	}

	@Override
	protected final void findTabViews() {
		super.findTabViews();
		setHeaderTitle("购票");
		this.startView = ((TextView) findViewById(R.id.search_start));
		this.startView.setOnClickListener(this);
		this.destView = ((TextView) findViewById(R.id.search_dest));
		this.destView.setOnClickListener(this);
		this.dateView = findViewById(R.id.search_date);
		this.dateView.setOnClickListener(this);
		this.timeView = ((TextView) findViewById(R.id.ticket_search_time));

		this.searchButton = ((Button) findViewById(R.id.search_btn));
		this.searchButton.setOnClickListener(this);

		this.newsView = findViewById(R.id.search_news_view);
		this.newsView.setOnClickListener(this);
		this.newsTextView = ((TextView) findViewById(R.id.search_news));
	}

	@Override
	public final void onChildNewIntent(Intent intent) {
		setIntent(intent);
		// The flag is read from the intent just stored, so it reflects the new intent.
		if ((intent != null)
				&& (getIntent().getBooleanExtra("from_pushservice", false))) {
			sendBroadcast(new Intent("filter_see_msg"));
		}
	}

	@Override
	public final void onChildActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public final void onChildBackPressed() {
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// These are separate ifs, but a click matches at most one view; request codes 1–4 tie each
		// launch to its branch in onActivityResult.
		if (v == this.startView) {
			intent = new Intent(this, SearchStartActivity.class);
			startActivityForResult(intent, 1);
		}

		if (v == this.destView) {
			intent = new Intent(this, SearchDestActivity.class);
			startActivityForResult(intent, 2);
		}
		if (v == this.dateView) {
			intent = new Intent(this, DatePickActivity.class);
			intent.putExtra("fromclass", SearchActivity.class.getName());
			intent.putExtra("deptDate", this.deptDate);
			intent.putExtra("isgo", true);
			startActivityForResult(intent, 3);
		}
		if (v == this.searchButton) {
			if (isOffline()) {
				AppUtil.showToast(this, "请检查网络是否可用", Toast.LENGTH_SHORT);
				return;
			}

			// A label still showing its placeholder counts as empty, like a blank one.
			if ((CacheUtils.isBlank(this.startView.getText().toString()))
					|| ("出发地".equals(this.startView.getText().toString()))) {
				AppUtil.showToast(this, "请输入出发地", Toast.LENGTH_SHORT);
				return;
			}
			if ((CacheUtils.isBlank(this.destView.getText().toString()))
					|| ("目的地".equals(this.destView.getText().toString()))) {
				AppUtil.showToast(this, "请输入目的地", Toast.LENGTH_SHORT);
				return;
			}
			String start = this.startView.getText().toString();
			String dest = this.destView.getText().toString();
			// Only a start code without ';' is added to recent starts, while the destination is
			// saved by its text.
			if ((!"出发地".equals(start.trim()))
					&& (!this.startCode.contains(";"))) {
				this.userService.addRecentStart(this.startCode);
			}
			if (!"目的地".equals(dest.trim())) {
				this.userService.addRecentDest(dest);
			}

			intent = new Intent(this, CoachMessageActivity.class);
			intent.putExtra("deptDate", this.deptDate);
			intent.putExtra("start", this.startCode);
			intent.putExtra("dest", dest);
			startActivityForResult(intent, 4);
		}
		if (v == this.newsView) {
			intent = new Intent(this, NewsMessageActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String dest;
		// A blank destination restores the placeholder, so the search check will reject it.
		if ((2 == requestCode) && (resultCode == RESULT_OK)) {
			dest = data.getStringExtra("object");
			if (CacheUtils.isBlank(dest))
				dest = "目的地";
			this.destView.setText(dest);
		}
		if ((1 == requestCode) && (resultCode == RESULT_OK)) {
			this.startCode = data.getStringExtra("object");

			// The start label is the station name looked up by code. An unknown code or empty name
			// shows the placeholder, while startCode keeps the returned value.
			this.startStation = (KyStation) this.appComponent
					.getEntityStore(KyStation.class).find(this.startCode);
			String name = "";
			if (this.startStation != null) {
				name = this.startStation.getName();
			}
			if (CacheUtils.isBlank(name)) {
				name = "出发地";
			}
			this.startView.setText(name);
		}
		// Result code 11 from the start picker carries the code in "extra_value" and sets a fixed
		// city label instead of a looked-up name.
		if ((1 == requestCode) && (resultCode == 11)) {
			this.startCode = data.getStringExtra("extra_value");
			String startCity = "广州";
			this.startView.setText(startCity);
		}

		if ((3 == requestCode) && (resultCode == RESULT_OK)) {
			// The chosen date comes back as a serialized Date under the same key it was sent with.
			this.deptDate = ((Date) data.getSerializableExtra("deptDate"));
			String timetitle = AppUtil.formatDate(this.deptDate);
			this.timeView.setText(timetitle);
		}
	}

}

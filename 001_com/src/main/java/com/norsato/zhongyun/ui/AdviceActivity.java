/*
 * Lets a user pick a station, browse feedback for it under an all tab or a my tab, open a
 * feedback's replies and post new feedback. The station comes from the extra_value extra, or else
 * from the station id kept by appService, while the label may also come from the saved
 * share_station name. Each tab load goes through one of two tasks. StationFeedbackLoadTask queries
 * by station name when isOffline() is true, and FeedbackListLoadTask queries by station id
 * otherwise. Each task's onSuccess sorts the result newest first, stores it in allFeedbacks or
 * myFeedbacks and hands it to the shared FeedbackAdapter. Submitting and the my tab need a login,
 * and the login result comes back through onActivityResult.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.myview.ListDialog;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.FeedBack;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.ticket.KyStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * 意见反馈
 */
public class AdviceActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_advice);
		initHeader("意见反馈");

		stationText = (TextView) findViewById(R.id.more_advice_station);
		stationView = findViewById(R.id.more_advice_station_view);
		stationView.setOnClickListener(this);
		adviceInput = (ClearEditText) findViewById(R.id.more_advice_text);
		submitButton = (Button) findViewById(R.id.more_advice_submit);
		submitButton.setOnClickListener(this);

		allTab = (TextView) findViewById(R.id.more_advice_all);
		allTab.setOnClickListener(this);
		myTab = (TextView) findViewById(R.id.more_advice_my);
		myTab.setOnClickListener(this);

		adviceList = (ListView) findViewById(R.id.more_advice_list);
		adviceList.setOnItemClickListener(this);
		allTab.setSelected(true);// 默认查全部！

		// feedBackService is the MessageStore that all three tasks query, and the first
		// selectedStation is the one whose id appService holds, if any.
		feedBackService = (MessageStore) serviceContainer
				.getComponent(MessageStore.class);
		String stationId = appService.getStationId();
		if (!CacheUtils.isEmpty(stationId)) {
			selectedStation = (KyStation) serviceContainer.getEntityStore(
					KyStation.class).find(stationId);
		}
		// Both lists start empty, and a successful load replaces them with the list the service
		// returned.
		allFeedbacks = new ArrayList();
		myFeedbacks = new ArrayList();
		adviceAdapter = new FeedbackAdapter();

		String stationName = "";
		// A station id passed as extra_value overrides the appService station and also supplies
		// the shown name.
		String extraValue = getIntent().getStringExtra("extra_value");
		if (!CacheUtils.isEmpty(extraValue)) {
			selectedStation = (KyStation) serviceContainer.getEntityStore(
					KyStation.class).find(extraValue);
			stationName = selectedStation.getName();
		}

		// Without that extra, the label falls back in order to the name saved under share_station,
		// then the selected station's name, then the 请选择站点~ prompt.
		if (CacheUtils.isEmpty(stationName)) {
			if (!CacheUtils.isEmpty(preferences.getString("share_station",
					""))) {
				stationName = preferences.getString("share_station", "");
			} else if (selectedStation != null) {
				stationName = selectedStation.getName();
			} else {
				stationName = "请选择站点~";
			}
		}

		stationText.setText(stationName);
		adviceList.setAdapter(adviceAdapter);

		// Type 0 asks for the all list, and the isOffline() split here is the same one used by
		// every later tab load.
		if (CacheUtils.isEmpty(stationName)) {
			if (allTab.isSelected())// 只负责第一次的查询！
			{
				if (isOffline()) {
					String sName = "";
					if (selectedStation != null) {
						sName = selectedStation.getName();
					}
					new StationFeedbackLoadTask(this).withStation(sName)
							.execute(new String[] { "0" });
				} else {
					new FeedbackListLoadTask(this)
							.execute(new Integer[] { Integer.valueOf(0) });
				}
			}
		} else if (isOffline()) {
			new StationFeedbackLoadTask(this).withStation(stationName)
					.execute(new String[] { "0" });
		} else {
			new FeedbackListLoadTask(this)
					.execute(new Integer[] { Integer.valueOf(0) });
		}
	}

	@Override
	public void onClick(View v) {
		if (stationView == v) {
			showDialog(101);
		} else if (submitButton == v) {
			// Spaces are stripped first, so text made only of spaces counts as empty and makes the
			// field shake with its hint instead of submitting.
			String content = AppUtil.stripSpaces(adviceInput.getEditableText());
			if (isLoggedIn()) {
				if (selectedStation == null) {
					AppUtil.showToast(this, "请选择站点~", Toast.LENGTH_SHORT);
				} else if (CacheUtils.isEmpty(content)) {
					adviceInput.shake(CacheUtils.toText(adviceInput
							.getHint()));
				} else {
					// The task receives the station id and the text as a two-element String array,
					// in that order.
					new FeedbackSubmitTask(this).execute(new String[] {
							selectedStation.getKey().getId(), content });
				}
				return;
			}
			// When no user is logged in, the submit is dropped and the login screen opens, and
			// onActivityResult handles its result.
			startLoginForResult();
		} else if (allTab == v) {
			switchTab(allTab, myTab);
			if (isOffline()) {
				String sName = "";
				if (selectedStation != null) {
					sName = selectedStation.getName();
				}
				new StationFeedbackLoadTask(this).withStation(sName).execute(
						new String[] { "0" });
			} else {
				new FeedbackListLoadTask(this)
						.execute(new Integer[] { Integer.valueOf(0) });
			}
		} else if (myTab == v) {
			// The my tab is marked selected before the login check, so after a successful login
			// onActivityResult finds it selected and repeats this click to load type 1.
			switchTab(myTab, allTab);
			if (isLoggedIn()) {
				if (isOffline()) {
					String sName = "";
					if (selectedStation != null) {
						sName = selectedStation.getName();
					}
					new StationFeedbackLoadTask(this).withStation(sName)
							.execute(new String[] { "1" });
				} else {
					new FeedbackListLoadTask(this)
							.execute(new Integer[] { Integer.valueOf(1) });
				}
				return;
			}
			startLoginForResult();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1000 is handled. A cancelled result (0) leaves this screen; any other
		// result refreshes the user, and loads the my list when the my tab asked for the login.
		if (requestCode == loginRequestCode) {
			if (resultCode == RESULT_CANCELED) {
				onBackPressed();
			} else {
				refreshUser();
				if (myTab.isSelected())
					onClick(myTab);
			}
		}
	}

	/**
	 * 把新发表的反馈加入两个列表（最多20条）并按时间重新排序
	 */
	static void addFeedback(AdviceActivity activity, FeedBack feedBack) {
		if (activity.allFeedbacks != null) {
			// The comparator keeps the list newest first, so at 20 entries the removed last
			// element is the oldest. For example, 20 items drop to 19, the new one makes 20 again,
			// and the sort moves it to the top if its date is the latest.
			if (activity.allFeedbacks.size() < 20) {
				activity.allFeedbacks.add(feedBack);
			} else {
				activity.allFeedbacks.remove(activity.allFeedbacks.size() - 1);
				activity.allFeedbacks.add(feedBack);
			}
			// The comparator is created through the activity because FeedbackTimeComparator is an
			// inner class and needs an enclosing instance.
			Collections.sort(activity.allFeedbacks,
					activity.new FeedbackTimeComparator());
		}
		if (activity.myFeedbacks != null) {
			if (activity.myFeedbacks.size() < 20) {
				activity.myFeedbacks.add(feedBack);
			} else {
				activity.myFeedbacks.remove(activity.myFeedbacks.size() - 1);
				activity.myFeedbacks.add(feedBack);
			}
			Collections.sort(activity.myFeedbacks,
					activity.new FeedbackTimeComparator());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 101 is the station picker, and it shares this activity as item listener with the
		// feedback list, so onItemClick tells the two apart by adapter.
		if (id == 101) {
			ListDialog listDialog = new ListDialog(this);
			stationDialog = listDialog.createDialog("选择站点");
			stationList = listDialog.getListView();
			stationAdapter = new StationListAdapter();
			stationList.setAdapter(stationAdapter);
			stations = appService.getStations();
			// setStations ignores a null list from appService, which leaves the picker without
			// rows.
			stationAdapter.setStations(stations);
			stationList.setOnItemClickListener(this);
			return this.stationDialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * 切换选项卡（注意是全和我）
	 * 
	 * @param selectedTab
	 * @param otherTab
	 */
	private static void switchTab(View selectedTab, View otherTab) {
		selectedTab.setSelected(true);
		otherTab.setSelected(false);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Picking a station resets to the all tab and reloads. It then saves the station both as
		// the share_station name and as appService's station id, so the next visit starts from it.
		if (parent.getAdapter() == stationAdapter) {
			selectedStation = (KyStation) stations.get(position);// 更新当前站点！
			stationText.setText(selectedStation.getName());
			switchTab(allTab, myTab);
			if (isOffline()) {
				String sName = "";
				if (selectedStation != null) {
					sName = selectedStation.getName();
				}
				new StationFeedbackLoadTask(this).withStation(sName).execute(
						new String[] { "0" });
			} else {
				new FeedbackListLoadTask(this)
						.execute(new Integer[] { Integer.valueOf(0) });// 按站点加载！
			}
			preferences.edit().putString("share_station",
					this.selectedStation.getName()).commit();
			appService.setStationId(selectedStation.getKey().getId());
			stationDialog.dismiss();
		} else if (parent.getAdapter() == adviceAdapter) {
			// 进入详情！
			if (this.allTab.isSelected()) {
				// position indexes allFeedbacks or myFeedbacks according to the selected tab, and
				// the reply screen gets the feedback id in extra_value under request code 2.
				FeedBack feedBack = (FeedBack) allFeedbacks.get(position);
				Intent intent = new Intent(this, FeedbackReplyActivity.class);
				intent.putExtra("extra_value", feedBack.getKey().getId());
				startActivityForResult(intent, 2);

			} else if (this.myTab.isSelected()) {
				FeedBack feedBack = (FeedBack) myFeedbacks.get(position);
				Intent intent = new Intent(this, FeedbackReplyActivity.class);
				intent.putExtra("extra_value", feedBack.getKey().getId());
				startActivityForResult(intent, 2);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * handler receives message 1 after each successful submit.
	 */
	private Handler handler = new AdviceSubmitHandler(this);

	private KyStation selectedStation;

	private MessageStore feedBackService;

	/**
	 * allFeedbacks and myFeedbacks hold the last loaded all and my lists and are package-visible
	 * so that addFeedback can reach them.
	 */
	List allFeedbacks;

	List myFeedbacks;

	FeedBack submittedFeedback;

	private TextView stationText;

	private View stationView;

	private ClearEditText adviceInput;

	private Button submitButton;

	TextView allTab;

	TextView myTab;

	private ListView adviceList;

	FeedbackAdapter adviceAdapter;

	private Dialog stationDialog;

	private ListView stationList;

	private StationListAdapter stationAdapter;

	private List stations;

	/**
	 * FeedbackAdapter shows whichever list setItems last received, held by reference, so in-place
	 * changes to that list appear after the next notifyDataSetChanged.
	 */
	final class FeedbackAdapter extends BaseAdapter {

		List items;

		LayoutInflater inflater;

		public FeedbackAdapter() {
			this.items = new ArrayList();
			this.inflater = getLayoutInflater();
		}

		public final void setItems(List items) {
			this.items = items;
			adviceAdapter.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return this.items.size();
		}

		@Override
		public final Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled: a row is inflated only when no view is passed in, and its
			// FeedbackViewHolder is kept in the view tag for reuse.
			FeedbackViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.more_advice_listitem,
						null);
				holder = new FeedbackViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (FeedbackViewHolder) view.getTag();
			}
			holder.init(position);
			return view;
		}

		final class FeedbackViewHolder {

			private TextView stationName;

			private TextView timeText;

			private TextView contentText;

			private TextView replyCountText;

			FeedbackViewHolder(View view) {
				stationName = (TextView) view
						.findViewById(R.id.more_advice_list_station);
				timeText = (TextView) view
						.findViewById(R.id.more_advice_list_time);
				contentText = (TextView) view
						.findViewById(R.id.more_advice_list_content);
				replyCountText = (TextView) view
						.findViewById(R.id.more_advice_apyle);

			}

			/**
			 * The top line shows getStationName, the body shows getContent indented by two spaces,
			 * and the count line shows getReplyCount followed by "条回复".
			 */
			public final void init(int position) {
				FeedBack feedBack = (FeedBack) items.get(position);
				stationName.setText(feedBack.getStationName());
				timeText.setText(AppUtil.formatDateTime(feedBack.getDate()));
				contentText.setText("  " + feedBack.getContent());
				replyCountText.setText(new StringBuilder(String.valueOf(
						CacheUtils.toText(Integer.valueOf(feedBack
								.getReplyCount())))).append("条回复").toString());
			}

		}

	}

	/**
	 * FeedbackListLoadTask loads by the selected station's id, and params[0] is the type, 0 from
	 * the all tab and 1 from the my tab.
	 */
	final class FeedbackListLoadTask extends BaseTask {

		private int feedbackType = -1;

		private List results;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Both type branches make the same listByTarget call, and the Boolean only reports
			// whether a list came back. When no station is selected, the task returns false
			// without calling the service.
			feedbackType = ((Integer[]) params)[0];
			if (selectedStation != null) {
				String stationId = selectedStation.getKey().getId();
				if (feedbackType == 1) {
					results = feedBackService.listByTarget(
							stationId, feedbackType);
					return Boolean.valueOf(results != null);
				}
			
				results = feedBackService.listByTarget(stationId,
						feedbackType);
				if (results != null) {
					return true;
				} else {
					return false;
				}
			}else {
				return false;
			}
		}

		public FeedbackListLoadTask(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected final void onSuccess() {
			// Type 1 replaces myFeedbacks, and any other type replaces allFeedbacks; the new list
			// is sorted newest first before it is shown.
			if (feedbackType == 1) {
				myFeedbacks = results;
				Collections.sort(myFeedbacks, new FeedbackTimeComparator());
				adviceAdapter.setItems(myFeedbacks);
			} else {
				allFeedbacks = results;
				Collections.sort(allFeedbacks, new FeedbackTimeComparator());
				adviceAdapter.setItems(allFeedbacks);
			}
		}

		@Override
		protected final void onFailure() {
			// A failed load shows an empty list but leaves allFeedbacks and myFeedbacks unchanged.
			List list = Collections.emptyList();
			adviceAdapter.setItems(list);

		}
	}

	/**
	 * StationFeedbackLoadTask is the name-based load used while isOffline() is true, and
	 * withStation must be called before execute; an empty name is passed on as is when no station
	 * is chosen.
	 */
	final class StationFeedbackLoadTask extends BaseTask {

		private List results;

		private String stationName;

		private int feedbackType = -1;

		public final StationFeedbackLoadTask withStation(String stationName) {
			this.stationName = stationName;
			return this;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The type arrives as text and is parsed, so "0" gives 0 and "1" gives 1, and both
			// branches then call listByType the same way.
			feedbackType = Integer.valueOf(((String[]) params)[0]);

			if (feedbackType == 1) {
				results = feedBackService.listByType(
						feedbackType, stationName);
				return Boolean.valueOf(results != null);
			} else {

				results = feedBackService.listByType(
						feedbackType, stationName);
				if (results != null) {
					return true;
				} else {
					return false;
				}
			}

		}

		@Override
		protected final void onSuccess() {
			if (feedbackType == 1) {
				myFeedbacks = results;
				Collections.sort(myFeedbacks, new FeedbackTimeComparator());
				adviceAdapter.setItems(myFeedbacks);
			} else {
				allFeedbacks = results;
				Collections.sort(allFeedbacks, new FeedbackTimeComparator());
				adviceAdapter.setItems(allFeedbacks);
			}

		}

		public StationFeedbackLoadTask(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected final void onFailure() {
			List list = Collections.emptyList();
			adviceAdapter.setItems(list);

		}
	}

	final class FeedbackSubmitTask extends BaseTask {

		private FeedBack feedback;

		@Override
		protected final Object doInBackground(Object[] params) {
			String[] values = (String[]) params;
			feedback = feedBackService.submitFeedBack(values[0],
					values[1]);
			return Boolean.valueOf(feedback != null);
		}

		public FeedbackSubmitTask(Activity activity) {
			super(activity, "加载中...", true, false);
		}

		@Override
		protected final void onSuccess() {
			// The new feedback is stored before message 1 is posted, so it is already in place
			// when the message is sent.
			submittedFeedback = feedback;
			handler.sendEmptyMessage(1);
		}

		@Override
		protected final void onFailure() {
			showToast("发表评论失败");

		}
	}

	/**
	 * Orders by date, descending. For example, compare(10:00, 11:00) returns 1, which places the
	 * 10:00 feedback after the 11:00 one, and equal dates give 0.
	 */
	final class FeedbackTimeComparator implements Comparator {

		@Override
		public final int compare(Object o1, Object o2) {
			FeedBack m1 = (FeedBack) o1;
			FeedBack m2 = (FeedBack) o2;
			return m1.getDate().before(m2.getDate()) ? 1 : ((m1.getDate()
					.equals(m2.getDate())) ? 0 : -1);
		}

	}

	/**
	 * StationListAdapter starts with an empty immutable list, so the picker shows no rows until
	 * setStations receives a non-null list.
	 */
	private final class StationListAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List stationItems;

		private StationListAdapter() {
			stationItems = Collections.emptyList();
			inflater = getLayoutInflater();
		}

		@Override
		public final int getCount() {
			return stationItems.size();
		}

		@Override
		public final Object getItem(int position) {
			return stationItems.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			StationViewHolder stationViewHolder;
			// Only the station name is shown, in the tv_content view of timer_select_item rows,
			// and those rows are recycled through the StationViewHolder kept in the view tag.
			String stationName = ((KyStation) stationItems.get(position))
					.getName();
			if (view == null) {
				view = inflater.inflate(R.layout.timer_select_item, null);
				stationViewHolder = new StationViewHolder();
				stationViewHolder.nameText = (TextView) view
						.findViewById(R.id.tv_content);
				view.setTag(stationViewHolder);
			} else {
				stationViewHolder = (StationViewHolder) view.getTag();
			}
			stationViewHolder.nameText.setText(stationName);
			return view;
		}

		public final void setStations(List list) {
			if (list != null) {
				stationItems = list;
				notifyDataSetChanged();
			}

		}
	}

	private final class StationViewHolder {

		TextView nameText;

		private StationViewHolder() {
		}

	}

}

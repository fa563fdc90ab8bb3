/*
 * Lists the available rings, plays the ring that is tapped and saves the choice. Rings are loaded
 * on a separate thread started in onCreate behind a loading indicator, and RingAdapter.setRings
 * fills the list. selectedIndex starts from appService's saved index, and each tap updates it,
 * saves it at once and replays that ring. The header confirm button saves the Ring at
 * selectedIndex as the default ring with AppUtil.saveDefaultRing and closes the screen, and
 * onDestroy releases the preview player.
 */
package com.norsato.zhongyun.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.Ring;
import com.norsato.zhongyun.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 选择铃声
 */
public class ChooseRingActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_ring);

		confirmButton = (ImageButton) getRightHeadView();
		confirmButton.setOnClickListener(this);
		confirmButton.setImageResource(R.drawable.bg_btn_commit);
		initHeader("选择铃声");

		ringList = (ListView) findViewById(R.id.lv_ring);
		ringAdapter = new RingAdapter();
		ringList.setAdapter(ringAdapter);
		ringList.setOnItemClickListener(this);
		// The value -1 means no saved choice, and it becomes 0, so the first row is marked as
		// selected.
		selectedIndex = appService.getRingIndex();
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}
		showLoading("铃声资源读取中");
		new Thread(new ChooseRingLoadTask(this)).start();

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Tapping the row that is already selected does nothing, so it neither saves nor replays.
		if (selectedIndex != position) {
			selectedIndex = position;
			appService.setRingIndex(selectedIndex);// 保存用户选择铃声信息
			ringAdapter.notifyDataSetChanged();
			Ring ring = (Ring) parent.getAdapter().getItem(position);// 重新播放铃声
			if (ringPlayer == null) {
				ringPlayer = new MediaPlayer();
			}

			try {
				// reset returns the player to its idle state so that a new data source can be set,
				// and a ring with a null path plays the bundled beep.
				ringPlayer.stop();
				ringPlayer.reset();
				if (ring.path != null) {
					ringPlayer.setDataSource(ring.path);
				} else {
					AssetFileDescriptor fd = getResources()
							.openRawResourceFd(R.raw.beep);
					ringPlayer.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
				}
				ringPlayer.prepare();
				ringPlayer.setScreenOnWhilePlaying(true);
				ringPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (ringPlayer != null) {
			ringPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (confirmButton == v) {
			// The Ring is looked up at confirm time, so the current adapter list decides which
			// ring is saved.
			if (selectedIndex >= 0) {
				Ring ring = ringAdapter.getRing(selectedIndex);
				AppUtil.saveDefaultRing(getApplicationContext(), ring);
			}
			onBackPressed();
		}
	}

	ChooseRingActivity.RingAdapter ringAdapter;

	Handler handler = new ChooseRingHandler(this);

	List rings;

	private ListView ringList;

	private MediaPlayer ringPlayer;

	private ImageButton confirmButton;

	private int selectedIndex;

	final class RingAdapter extends BaseAdapter {

		List items;

		@Override
		public final Object getItem(int position) {
			return this.getRing(position);
		}

		private RingAdapter() {
			this.items = new ArrayList();
		}

		/**
		 * A null or empty list is ignored, which keeps the rows that were already shown.
		 */
		public final void setRings(List rings) {
			if (rings != null && rings.size() > 0) {
				this.items = rings;
				this.notifyDataSetChanged();
			}
		}

		@Override
		public final int getCount() {
			return this.items.size();
		}

		public final Ring getRing(int position) {
			return (Ring) this.items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			int paddingValue = 0;

			TextView rowText = null;
			Ring ring = this.getRing(position);

			// Horizontal padding is 10 dp; rows are full width and 45 dp high.
			paddingValue = AppUtil.dpToPx(getDisplayMetrics(), 10);

			if (view == null) {
				rowText = new TextView(getApplicationContext());
				rowText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil
						.dpToPx(getDisplayMetrics(), 45)));

				rowText.setSingleLine();
				rowText.setEllipsize(TextUtils.TruncateAt.END);
				rowText.setTextColor(getResources().getColor(R.color.col_first));
				rowText.setTextSize(16.0F);
				rowText.setGravity(Gravity.CENTER_VERTICAL);
				rowText.setBackgroundResource(R.drawable.style_btn_ios7);// 背景图片
				view = rowText;
			} else {
				rowText = (TextView) view;
			}

			// Each row reads as its 1-based number in green, then " ." and the title; for example,
			// position 0 shows "1 .title".
			rowText.setText(Html.fromHtml(new StringBuilder(String.valueOf(AppUtil
					.greenText(CacheUtils.toText(Integer.valueOf(position + 1)))))
					.append("&nbsp;.").append(ring.title).toString()));
			// The checked drawable goes on the right of the selected row only, and it is reset on
			// every call because rows are recycled.
			rowText.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources()
							.getDrawable(
									selectedIndex == position ? R.drawable.bg_twocoach_check_g
											: R.drawable.bg_twocoach), null);
			rowText.setPadding(paddingValue, 0, paddingValue, 0);

			return view;
		}
	}

}

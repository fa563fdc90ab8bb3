/*
 * Lets the user pick a departure station and returns the station key's id to the caller. onCreate
 * loads all stations from appService, starts an image fetch for each station that has a logo but
 * no cached bitmap, and resolves stored history keys into station objects through the entity
 * store. Both lists share onItemClick, which finishes with RESULT_OK and the id under "object";
 * the all-stations view instead returns every bare id joined by semicolons under "extra_value"
 * with result code 11. The bare id is the bitmap cache key, used by both the fetch loop and the
 * station rows.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;

import java.util.ArrayList;
import java.util.List;

/**
 * 出发地选择界面
 */
public class SearchStartActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView historyListView;
	private ListView stationListView;

	private TextView historyTitle;
	private TextView allStationsView;

	private HistoryStationAdapter historyAdapter;
	private StationAdapter stationAdapter;

	/**
	 * All stations from appService; stationAdapter shows this same list, so row positions index
	 * it.
	 */
	private List allStations;
	/**
	 * History keys that resolved to stations; historyAdapter shows this list, so its rows index
	 * it.
	 */
	private List historyStations;
	/**
	 * Raw history keys as stored; each entry is looked up as a string.
	 */
	private List historyNames;

	private String selectedName;
	/**
	 * Semicolon-joined bare ids built by the all-stations click.
	 */
	private String stationNames;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.search_start);

		initHeader("请选择出发地");
		historyListView = (ListView) findViewById(R.id.search_start_his);
		historyListView.setOnItemClickListener(this);

		stationListView = (ListView) findViewById(R.id.search_start_staion);
		stationListView.setOnItemClickListener(this);

		historyTitle = (TextView) findViewById(R.id.search_start_his_tx);

		allStationsView = (TextView) findViewById(R.id.search_start_all_stations);
		allStationsView.setOnClickListener(this);

		historyAdapter = new HistoryStationAdapter();
		stationAdapter = new StationAdapter();

		allStations = new ArrayList();
		historyStations = new ArrayList();
		historyNames = new ArrayList();
		// Replaces the empty list made above; the service result is used directly, so it must not
		// be null for the loop below.
		allStations = appService.getStations();

		// Stations without a logo get no image handling. For the rest, a missing cached
		// bitmap starts a background fetch keyed by the station code.
		for (Object element : allStations) {
			KyStation station=(KyStation) element;
			if (CacheUtils.isEmpty(station.getLogo())) {
				continue;
			}
			// The bare id is the cache key; bind in StationHolder reads the same key.
			String code = station.getKey().getBareId();
			Bitmap cachedImage = this.loadBitmap(code);
			if (null == cachedImage) {
				// doInBackground reads the station field, so setStation must come before execute;
				// the string argument itself is never read.
				new StationLoadTask(this).setStation(station).execute(new String[]{""});
				this.cacheBitmap(code, station.getBitmap());
			}

		}
		// 读历史出发地
		historyNames = appService.getHistory(true);
		if (historyNames.isEmpty() || historyNames.size() == 0) {
			historyTitle.setVisibility(View.GONE);
		} else {
			// Each stored key is looked up in the KyStation entity store; keys that no longer
			// resolve are dropped, so historyStations can be shorter than historyNames.
			for (Object element : historyNames) {
				KyStation station = (KyStation) serviceContainer.getEntityStore(
						KyStation.class).find((String) element);
				if (station != null) {
					historyStations.add(station);
				}
			}
			// If no key resolved, the title is hidden and the history list gets no adapter.
			if (historyStations.size() <= 0) {
				historyTitle.setVisibility(View.GONE);
			} else {
				historyAdapter.setItems(historyStations);
				historyListView.setAdapter(historyAdapter);
			}
		}

		stationAdapter.setItems(allStations);
		stationListView.setAdapter(stationAdapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A history tap or a station tap returns the station key's id. The history rows are the
		// stored keys that still resolve, so a row indexes historyStations.
		if (parent.getAdapter() == historyAdapter) {
			selectedName = ((KyStation) historyStations.get(position)).getKey().getId();
		}
		if (parent.getAdapter() == stationAdapter) {
			selectedName = ((KyStation) allStations.get(position)).getKey().getId();
		}
		// An empty key id falls back to the fixed default text.
		if (CacheUtils.isEmpty(selectedName)) {
			selectedName = "出发地";
		}
		finishWithResult(selectedName);
	}

	/**
	 * Every single pick leaves through here with RESULT_OK and the id in the "object" extra.
	 */
	private void finishWithResult(String name) {
		Intent intent = new Intent();
		intent.putExtra("object", name);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
		animateBack();
	}

	@Override
	public void onBackPressed() {
		// With nothing picked, back reports no result, so the search keeps its start.
		if (selectedName != null)
			this.finishWithResult(selectedName);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v == allStationsView) {
			// Joins bare ids with ";" between them: stations with ids A, B, C give "A;B;C", and a
			// single station gives just "A", the same as the general branch would give. With no
			// stations the loop never runs and stationNames keeps its earlier value, null on first
			// use.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < allStations.size(); i++) {
				if (1 == allStations.size()) {
					sb.append(((KyStation) allStations.get(i)).getKey()
							.getBareId());
				} else {
					sb.append(((KyStation) allStations.get(i)).getKey()
							.getBareId());
					if (i != allStations.size() - 1) {
						sb.append(";");
					}
				}
				stationNames = sb.toString();

			}

			Intent intent = new Intent();
			intent.putExtra("extra_value", stationNames);
			// The custom result code 11, distinct from RESULT_OK, separates this all-stations
			// result from a single pick; its data is under "extra_value", not "object".
			setResult(11, intent);
			finish();
			animateBack();
		}
	}

	/**
	 * 历史出发地站
	 */
	final class HistoryStationAdapter extends BaseAdapter {
		/**
		 * Taken from the outer activity when the adapter is constructed in onCreate, after the
		 * layout is set.
		 */
		LayoutInflater inflater = getLayoutInflater();
		List items = new ArrayList();

		public final void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			StationNameHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.expand_list_group, null);
				holder = new StationNameHolder(view);
				view.setTag(holder);
			} else {
				holder = (StationNameHolder) view.getTag();
			}
			KyStation station = (KyStation) items.get(position);
			// A null entry leaves the label's text untouched.
			if (null != station) {
				holder.label.setText(station.getName());
			}
			return view;
		}

		final class StationNameHolder {
			TextView label;

			StationNameHolder(View view) {
				label = (TextView) view.findViewById(R.id.expand_list_group_tx);
			}
		}
	}

	/**
	 * 全部站
	 */
	final class StationAdapter extends BaseAdapter {
		LayoutInflater inflater = getLayoutInflater();
		List items = new ArrayList();

		public final void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			StationHolder holder;
			if (view == null) {
				// Station rows use their own layout with icon, name, address and a right-side
				// image.
				view = inflater.inflate(R.layout.station_item, null);
				holder = new StationHolder(view);
				view.setTag(holder);
			} else {
				holder = (StationHolder) view.getTag();
			}
			holder.bind(position);
			return view;
		}

		/** Station View Cell */
		final class StationHolder {
			View itemView;
			private ImageView icon;
			private TextView name;
			private TextView address;
			private ImageView rightIcon;

			public StationHolder(View view) {
				itemView = view;
				icon = (ImageView) itemView.findViewById(R.id.station_item_icon);
				name = (TextView) itemView.findViewById(R.id.station_item_name);
				address = (TextView) itemView.findViewById(R.id.station_item_address);
				rightIcon = (ImageView) itemView.findViewById(R.id.station_item_right);
			}

			/**
			 * Icon precedence: the cached bitmap, then the bitmap held by the station, then the
			 * resource id from getIcon. The right arrow is always hidden and the address line
			 * shows the description.
			 */
			public final void bind(int position) {
				rightIcon.setVisibility(View.GONE);
				KyStation station = (KyStation) items.get(position);

				if (SearchStartActivity.this.loadBitmap(station.getKey()
						.getBareId()) != null) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(
							SearchStartActivity.this.loadBitmap(station.getKey()
							   .getBareId()));
					icon.setBackgroundDrawable(bitmapDrawable);
				} else {
					if (null != station.getBitmap()) {
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								station.getBitmap());
						icon.setBackgroundDrawable(bitmapDrawable);
					} else {
						icon.setBackgroundResource(station.getIcon());
					}
				}
				name.setText(station.getName());
				address.setText(station.getDescription());
			}

		}

	}

	/* 站 */
	final class StationLoadTask extends BaseTask {
		/**
		 * Set through setStation before execute; doInBackground reads its key and logo.
		 */
		KyStation station;
		Bitmap bitmap;

		public final StationLoadTask setStation(KyStation station) {
			this.station = station;
			return this;
		}

		public StationLoadTask(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected final Object doInBackground(Object... args) {
			String stationCode = station.getKey().getBareId();
			String logo = station.getLogo();
			bitmap = appService.fetchStationImage(stationCode, logo);
			if (null != bitmap) {
				station.setBitmap(bitmap);
			}
			return null != bitmap;
		}

		@Override
		protected final void onSuccess() {
		}
	}

}

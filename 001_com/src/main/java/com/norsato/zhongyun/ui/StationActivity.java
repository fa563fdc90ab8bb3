/*
 * Shows the stations from userService in a list, one row per KyStation with its icon, name and
 * description. onCreate starts a StationImageTask for each station that has a logo but no image
 * stored under its key's bare id. Each row's holder then picks an image in order: the stored
 * image, the station's own bitmap, then its icon resource. The list is reloaded from userService
 * on restart and on resume. Tapping a row opens StationDetaliActivity with the station's key id,
 * so the activity's stations field and the adapter's list must keep the same order for positions
 * to match.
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
import com.norsato.ui.app.MyTabActivity;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;

import java.util.ArrayList;
import java.util.List;

public class StationActivity extends MyTabActivity implements AdapterView.OnItemClickListener, MyTabActivity.TabChild{
	
	/**
	 * Raw list of KyStation that onItemClick casts by position, so onResume and onRestart replace
	 * it together with the adapter's data.
	 */
	private List stations;
	private ListView stationList;
	private StationAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_msg);
		
		findTabViews();
		
		// Only stations with a non-empty logo value get an image fetch, and only when nothing is
		// cached under the key's getBareId().
		stations = userService.getStations();
		for (Object obj : stations) {
			KyStation station = (KyStation) obj;
			if(!CacheUtils.isEmpty(station.getLogo())){
				String id = station.getKey().getBareId();
				if (getImage(id) == null) {
					// setStation must come before execute, because the task's doInBackground reads
					// the station field.
					new StationImageTask(this).setStation(station).execute("");
					putImage(id, station.getBitmap());
				}
			}
		}
		// The field is assigned before setData because setData notifies through this field, not
		// through its own instance.
		adapter = new StationAdapter();
		adapter.setData(stations);
		stationList.setAdapter(adapter);
	}
	
	@Override
	protected final void findTabViews() {
		super.findTabViews();
		setHeaderTitle("站场");
		stationList = (ListView)findViewById(R.id.station_msg_list);
		stationList.setOnItemClickListener(this);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void onRestart() {
		stations = userService.getStations();
		adapter.setData(stations);
		super.onRestart();
	}
	@Override
	protected void onResume() {
		stations = userService.getStations();
		adapter.setData(stations);
		super.onResume();
	}
	@Override
	public final void onChildNewIntent(Intent intent) {
		// Stored so that later getIntent calls return this intent rather than the one the activity
		// started with.
		setIntent(intent);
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
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		KyStation station = (KyStation)stations.get(position);
		
		Intent intent = new Intent(this,StationDetaliActivity.class);
		// The detail screen reads this id from "extra_value" and looks the station up in the
		// entity store.
		intent.putExtra("extra_value", station.getKey().getId());
		startActivityForResult(intent, 1);
	}
	
	final class StationAdapter extends BaseAdapter{
		
		private List stations = new ArrayList();
		LayoutInflater inflater = getLayoutInflater();
		
		/**
		 * Replaces the list by reference, so the adapter and the activity see the same list when
		 * both are given it.
		 */
		public final void setData(List stations){
			this.stations = stations;
			adapter.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return stations.size();
		}

		@Override
		public final Object getItem(int position) {
			return stations.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			StationViewHolder holder;
			// Recycled rows carry their holder in the view tag, so findViewById runs only once for
			// each inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.station_item, null);
				holder = new StationViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (StationViewHolder) convertView.getTag();
			}
			holder.init(position);
			return convertView;
		}
		
		final class StationViewHolder{
			View root;
			private ImageView iconView;
			private TextView nameView;
			private TextView addressView;
			
			public StationViewHolder(View convertView) {
				root = convertView;
				iconView = (ImageView)root.findViewById(R.id.station_item_icon);
				nameView = (TextView)root.findViewById(R.id.station_item_name);
				addressView = (TextView)root.findViewById(R.id.station_item_address);
			}
			@SuppressWarnings("deprecation")
			public final void init(int position){
				// Here stations is the adapter's list, which shadows the activity field of the
				// same name.
				KyStation station = (KyStation)stations.get(position);
				if(getImage(station.getKey().getBareId())!=null){
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getImage(station.getKey().getBareId()));
					iconView.setBackgroundDrawable(bitmapDrawable);
				}else if(station.getBitmap()!=null){
					BitmapDrawable drawable = new BitmapDrawable(station.getBitmap());
					iconView.setBackgroundDrawable(drawable);
				}else{
					iconView.setBackgroundResource(station.getIcon());
				}
				nameView.setText(station.getName());
				addressView.setText(station.getDescription());
			}
			
		}
	}
	
	final class StationImageTask extends LoadingTask{
		KyStation station;
		Bitmap bitmap;
		
		public StationImageTask(Activity context) {
			super(context, "加载中...");
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// The logo is fetched under the key's bare id. A null result leaves the station's
			// bitmap unchanged and reports false.
			bitmap = userService.fetchImage(station.getKey().getBareId(), station.getLogo());
			if(bitmap != null)
				station.setBitmap(bitmap);
			return bitmap != null;
		}

		/**
		 * The fetched image is cached under the key's bare id, so a later open does not fetch it
		 * again.
		 */
		@Override
		protected final void onSuccess() {
			putImage(station.getKey().getBareId(), bitmap);
		}
		
		public final StationImageTask setStation(KyStation station){
			this.station = station;
			return this;
		}
		
	}
}

/*
 * Shows one station's details after looking the KyStation up in the entity store by the id in the
 * "extra_value" extra. It fills a full-size picture, the address, the telephones joined into one
 * line and the intro. The picture comes from a StationImageTask when getPicture() is set and
 * nothing is cached under the key's id, with the fallbacks shown below. Clicks open
 * AdviceActivity, StationMapActivity or a managed dialog that lists the telephones. Tapping a
 * number in that dialog dials it and closes the dialog.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.app.Dialog;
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
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.myview.ListDialog;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;

import java.util.Collections;
import java.util.List;

public class StationDetaliActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private KyStation station;
	private Dialog dialog;
	private ListView hotlineList;
	private ImageView stationImage;
	private TextView addressView;
	private TextView phoneView;
	
	private View adviceButton;
	private View mapButton;
	private View phoneLayout;
	private TextView introView;
	
	private HotlineAdapter hotlineAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_detail);
	
		stationImage = (ImageView)findViewById(R.id.station_detail_img);
		addressView = (TextView)findViewById(R.id.station_detali_address);
		phoneView = (TextView)findViewById(R.id.station_detail_phone);
		adviceButton = findViewById(R.id.station_detail_advice);
		adviceButton.setOnClickListener(this);
		mapButton = findViewById(R.id.station_detail_map);
		mapButton.setOnClickListener(this);
		introView = (TextView)findViewById(R.id.station_detail_info);
		phoneLayout = findViewById(R.id.station_detail_phone_view);
		phoneLayout.setOnClickListener(this);
		
		String id = getIntent().getStringExtra("extra_value");
		// find returns the entity stored under the id that StationActivity passed, and every later
		// step reads this station.
		station = (KyStation)serviceContainer.getEntityStore(KyStation.class).find(id);
		
		initHeader(station.getName());
		
		// The image view is stretched to fill its parent in both directions before its background
		// is set.
		ViewGroup.LayoutParams params = stationImage.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		stationImage.setLayoutParams(params);
		
		// The image is fetched only when getPicture() is non-empty. Here the cache key is
		// getKey().getId().
		if(!CacheUtils.isEmpty(station.getPicture())){
			String imageKey = station.getKey().getId();
			if(loadBitmap(imageKey) == null){
				new StationImageTask(this).setStation(station).execute("");
				cacheBitmap(imageKey,station.getBitmap());
			}
			// Fallback order: cached bitmap, then the station's own bitmap, then the resource id
			// from getBackgroundIcon().
			if (loadBitmap(imageKey) != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(loadBitmap(imageKey));
				stationImage.setBackgroundDrawable(bitmapDrawable);
			}else if(station.getBitmap()!=null){
				BitmapDrawable drawable = new BitmapDrawable(station.getBitmap());
				stationImage.setBackgroundDrawable(drawable);
			}else{
				stationImage.setBackgroundResource(station.getBackgroundIcon());
			}
		}else{
			stationImage.setBackgroundResource(station.getBackgroundIcon());
		}
		addressView.setText(station.getAddress());
		StringBuilder sb = new StringBuilder();
		
		List line = station.getTelephones();
		// Numbers are joined with " , " only between entries: ["a", "b"] gives "a , b", and an
		// empty list leaves the text empty.
		for(int i=0; i<line.size(); i++){
			sb.append((String)line.get(i));
			if (i != line.size()-1)
			sb.append(" , ");
		}
		phoneView.setText(sb.toString());
		
		// Two leading spaces indent the first line of the intro.
		introView.setText("  "+station.getIntro());
	}

	@Override
	public void onClick(View v) {
		if(adviceButton == v){
			Intent intent = new Intent(this, AdviceActivity.class);
			intent.putExtra("extra_value", station.getKey().getId());
			// Uses request code 1, but the result goes unused because onActivityResult is empty.
			startActivityForResult(intent, 1);
		}
		// The map opens only when getPoint() is non-empty. The map screen reads the id from the
		// "object" extra.
		if(mapButton == v){
			if(CacheUtils.isEmpty(station.getPoint()))
				return;
			
			Intent intent = new Intent(this,StationMapActivity.class);
			intent.putExtra("object", station.getKey().getId());
			startActivity(intent);
		}
		if(phoneLayout == v){
			// showDialog builds dialog 103 through onCreateDialog only the first time and reuses
			// it after that, so the list holds the telephones as they were when it first opened.
			showDialog(103);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 103) {
			ListDialog listDialog = new ListDialog(this);
			this.dialog = listDialog.createDialog("客服热线");
			hotlineList = listDialog.getListView();
			hotlineAdapter = new HotlineAdapter();
			hotlineList.setAdapter(hotlineAdapter);
			final List hotlines = station.getTelephones();
			hotlineAdapter.setData(hotlines);
			hotlineList.setOnItemClickListener(this);
			return this.dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int index,
			long id) {
		// Only clicks from the hotline list are handled, and the identity check ties them to this
		// adapter.
		if(parent.getAdapter() == hotlineAdapter){
			List hotlines = station.getTelephones();
			// index maps into station.getTelephones(), the same list that was given to the adapter.
			final String hotline = (String)hotlines.get(index);
			AppUtil.dialPhone(this, hotline);
			// Closes the managed dialog, which stays cached for the next showDialog(103).
			dismissDialog(103);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	final class StationImageTask extends BaseTask{
		KyStation station;
		Bitmap bitmap;
		
		public StationImageTask(Activity context) {
			super(context, "加载中...", true,true);
		}
		
		/**
		 * The fetched picture is cached under the key's id and shown in place of the fallback.
		 */
		@Override
		protected final void onSuccess() {
			// Cached under getId(), the same key that loadBitmap checks in onCreate, while the
			// fetch in doInBackground passes getBareId().
			cacheBitmap(station.getKey().getId(), bitmap);
			stationImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Fetches with the picture value, not the logo. A non-null bitmap is also kept on the
			// station, and the Boolean result says whether one came back.
			bitmap = appService.fetchImage(station.getKey().getBareId(), station.getPicture());
			if(bitmap != null)
				station.setBitmap(bitmap);
			return bitmap != null;
		}
		
		public final StationImageTask setStation(KyStation station){
			this.station = station;
			return this;
		}
		
	}
	private final class HotlineAdapter extends BaseAdapter{
		
		/**
		 * Starts as an empty list, so getCount is 0 until setData runs.
		 */
		List hotlines = Collections.emptyList();
		LayoutInflater inflater;
		
		{
			// Runs at construction, which happens in onCreateDialog after the activity is created,
			// so the inflater is available.
			inflater = getLayoutInflater();
		}
		
		public final void setData(List hotlines){
			// A null list is ignored and the previous list stays shown; at first that list is
			// empty.
			if(hotlines == null)
				return;
			this.hotlines = hotlines;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return hotlines.size();
		}

		@Override
		public final Object getItem(int position) {
			return hotlines.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Each row shows one telephone string, and recycled rows reuse the holder stored in
			// their tag.
			String hotline = (String)hotlines.get(position);
			final HotlineViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.timer_select_item, null);
				holder = new HotlineViewHolder();
				holder.contentView = (TextView)convertView.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			}else
				holder = (HotlineViewHolder)convertView.getTag();
			
			holder.contentView.setText(hotline);
			return convertView;
		}
	}
	
	/**
	 * Holds the row's text view between getView calls.
	 */
	private final class HotlineViewHolder{
		TextView contentView;
	}
}

/*
 * Rating picker built from a row of check boxes in the ratingview layout. Clicking the box at
 * index i checks boxes 0 through i, clears the rest, shows labels[i] in typeView and stores i in
 * selectedIndex.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;

public class RatingView extends LinearLayout {

	ViewGroup ratingContainer;
	
	private TextView nameView;
	TextView typeView;
	/**
	 * -1 until the first click.
	 */
	int selectedIndex = -1;
	int ratingCount;
	/**
	 * Five labels indexed by box position, so the rating container in the layout should hold at
	 * most five boxes.
	 */
	String[] labels = {"差", "一般", "好", "很好", "非常好"};
	OnRatingChangeListener listener;

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ratingview, null);
		addView(v);
		nameView = (TextView) findViewById(R.id.tv_ratingname);
		typeView = (TextView) findViewById(R.id.tv_ratingtype);
		ratingContainer = (ViewGroup) findViewById(R.id.v_rateting);
		ratingCount = ratingContainer.getChildCount();
		for (int i = 0; i < ratingCount; i++) {
			View box = ratingContainer.getChildAt(i);
			// The tag is the box's index, which the click listener reads back.
			box.setTag(i);
			box.setOnClickListener(clickListener);
		}

	}	
	
	
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the index back from the tag; if it cannot be parsed,
			// CacheUtils.parseIntOrDefault gives ratingCount instead.
			int i = CacheUtils.parseIntOrDefault(CacheUtils.toText(v.getTag()), ratingCount);
			for (int j = 0; j < ratingCount; j++) {
				CheckBox box = (CheckBox) ratingContainer.getChildAt(j);
				// Every child must be a CheckBox. Example with five boxes: clicking index 2 checks
				// boxes 0, 1 and 2 and clears 3 and 4.
				box.setChecked(j <= i);
			}
			typeView.setText(labels[i]);
			selectedIndex = i;
			if (RatingView.this.listener != null) {
				OnRatingChangeListener current = RatingView.this.listener;
			}
		}

	};

	public interface OnRatingChangeListener {
	}
}

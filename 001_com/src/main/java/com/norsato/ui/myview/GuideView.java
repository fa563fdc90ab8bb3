/*
 * Inflates the guide layout into itself and sends clicks on the icon, button and detail area to
 * its own onClick. It prepares 1000 ms fade-in and fade-out alpha animations. Only the fade-out
 * reports its end, to a GuideAnimationListener bound to this view.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.zhongyun.R;

public class GuideView extends LinearLayout implements View.OnClickListener {
	public interface GuideListener {
	}

	private ImageView icon;
	private TextView messageView;
	private TextView buttonView;
	View detailView;

	private int animDuration = 1000;
	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;

	private GuideListener listener;
	public final int emptyValue = -1;

	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.guide, this);
		icon = (ImageView) findViewById(R.id.iv_icon);
		messageView = (TextView) findViewById(R.id.tv_msg);
		buttonView = (TextView) findViewById(R.id.tv_btn);
		detailView = findViewById(R.id.v_detail);

		buttonView.setOnClickListener(this);
		icon.setOnClickListener(this);
		detailView.setOnClickListener(this);

		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(animDuration);
		// setFillAfter keeps the final alpha when the animation ends, so a faded-out view stays
		// invisible until another animation runs.
		fadeIn.setFillAfter(true);

		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(animDuration);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new GuideAnimationListener(this));
	}

	@Override
	public void onClick(View v) {
		if (listener != null || (icon == v)) {
		}
	}
}

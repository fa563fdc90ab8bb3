/*
 * Shows the about screen from the more_about layout under a 关于 header; its click handler is empty,
 * so clicks on it do nothing.
 */
package com.norsato.zhongyun.ui;

import android.os.Bundle;
import android.view.View;

import com.norsato.zhongyun.R;

/**
 * 关于
 * 
 */
public class AboutActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_about);
		initHeader("关于");
	}

	@Override
	public void onClick(View v) {

	}
	

}

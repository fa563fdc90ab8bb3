/*
 * A tab child activity that shows the staple_msg layout and answers the tab host's callbacks: a
 * new intent replaces the current one, a child back press goes to the normal back handling, and
 * child activity results are ignored.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.ui.app.MyTabActivity;
import com.norsato.zhongyun.R;

public class StapleActivity extends MyTabActivity implements MyTabActivity.TabChild {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.staple_msg);
		super.findTabViews();
	}

	@Override
	protected final void findTabViews() {
		super.findTabViews();
	}

	@Override
	public final void onChildNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	public final void onChildActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public final void onChildBackPressed() {
		onBackPressed();
	}

}

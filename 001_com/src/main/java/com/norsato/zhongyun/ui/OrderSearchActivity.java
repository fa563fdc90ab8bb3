/*
 * Takes a search term from one text field and opens OrderSearchDetailActivity with it in the
 * "extra_value" extra.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

public class OrderSearchActivity extends FragmentBaseActivity implements
		View.OnClickListener {
	private ClearEditText nameInput;
	private Button searchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_search);
		initHeader("");
		nameInput = (ClearEditText) this.findViewById(R.id.order_search_name);
		searchButton = (Button) this.findViewById(R.id.order_search_ok);
		searchButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (searchButton == view) {
			// Spaces are stripped before the check, so input made only of spaces counts as empty.
			String queryString = AppUtil.stripSpaces(nameInput
					.getEditableText());
			if (CacheUtils.isEmpty(queryString)) {
				// An empty term does not start a search; the field shakes and shows its own hint
				// text instead.
				nameInput.shake(CacheUtils.toText(nameInput.getHint()));
			} else {
				Intent intent = new Intent(this, OrderSearchDetailActivity.class);
				intent.putExtra("extra_value", queryString);
				startActivityAnimated(intent, true);
			}
		}
	}
}

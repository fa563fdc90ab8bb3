/*
 * Shows ticket collection and refund explanations passed as the launching Intent's "get" and
 * "return" extras, picking the header title by which extras are non-empty and hiding the section
 * whose text is missing.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;

public class OrderExplanActivity extends FragmentBaseActivity{
	
	private TextView getExplainTv,returnExplainTv;
	private View getExplainView,returnExplainView;
	/**
	 * These stay null unless the matching extra is non-empty.
	 */
	private String getExplainText,returnExplainText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_explan_view);
		Intent intent=getIntent();
		String get=intent.getStringExtra("get");
		String ret=intent.getStringExtra("return");
		String title="说明";
		// With neither extra non-empty, the generic title is kept and both text fields stay null.
		if(!CacheUtils.isEmpty(get)&&!CacheUtils.isEmpty(ret)){
			title="取票/退票说明";
			getExplainText=get;
			returnExplainText=ret;
		}else if(!CacheUtils.isEmpty(get)){
			title="取票说明";
			getExplainText=get;
		}else if(!CacheUtils.isEmpty(ret)){
			title="退票说明";
			returnExplainText=ret;
		}
		initHeader(title);
		getExplainView=findViewById(R.id.order_get_explan_view);
		getExplainTv=(TextView) findViewById(R.id.order_get_explan_tv);
		
		returnExplainView=findViewById(R.id.order_return_explan_view);
		returnExplainTv=(TextView) findViewById(R.id.order_return_explan_tv);
		
		// If neither text was set, no branch runs, so both sections stay visible and neither
		// TextView is given text.
		if(!CacheUtils.isEmpty(getExplainText)&&!CacheUtils.isEmpty(returnExplainText)){
			getExplainTv.setText(getExplainText);
			returnExplainTv.setText(returnExplainText);
		}else if(!CacheUtils.isEmpty(getExplainText)){
			hideViews(returnExplainView);
			getExplainTv.setText(getExplainText);
		}else if(!CacheUtils.isEmpty(returnExplainText)){
			hideViews(getExplainView);
			returnExplainTv.setText(returnExplainText);
		}
	}

}

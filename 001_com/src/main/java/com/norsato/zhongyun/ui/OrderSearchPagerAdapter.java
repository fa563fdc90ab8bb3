/*
 * Pages the activity's fixed list of views: each position adds its view to the container and uses
 * the view itself as the page key, which isViewFromObject checks by identity.
 */
package com.norsato.zhongyun.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class OrderSearchPagerAdapter extends PagerAdapter {
	final OrderSearchDetailActivity activity;

	OrderSearchPagerAdapter(OrderSearchDetailActivity orderSearchDetailActivity) {
		activity = orderSearchDetailActivity;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return activity.pageViews.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is found by position rather than through object, which holds the same view.
		container.removeView((View) activity.pageViews.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		// The default reports every position as unchanged, so notifyDataSetChanged does not
		// rebuild pages already shown.
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView((View) activity.pageViews.get(position));
		return activity.pageViews.get(position);
	}
}

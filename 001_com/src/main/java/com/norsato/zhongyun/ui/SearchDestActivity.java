/*
 * Lets the user pick a destination from three sources and returns it to the caller as a string
 * extra. onCreate loads cities, hot destinations and history from appService, groups favorite
 * cities by the uppercase first letter of their pinyin, sorts the letters and hands letters plus
 * index to an expandable list. A tap on a history row, a hot row or a city child, or a confirmed
 * typed entry, ends in finishWithResult, which sets RESULT_OK with the name under the key "object"
 * and closes the screen. selectedName holds the last pick so back can report it.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.model.City;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 目的地选择界面
 */
public class SearchDestActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,ExpandableListView.OnChildClickListener {

	/**
	 * Expandable list whose groups are initials and whose children are city names.
	 */
	private ExpandableListView cityListView;
	private ExpandableCityAdapter cityAdapter;
	private HistoryAdapter historyAdapter;
	private ListView historyListView;
	private ImageButton backOffButton;
	private TextView confirmView;
	private ClearEditText searchEdit;
	private TextView historyTitle;
	/**
	 * Hot destination names; row positions in hotListView index this list directly in onItemClick.
	 */
	private List hotList;
    // 所有目的地
	private List<City> allCities;
	// 所有目的地首字母
	private List initials;
	/**
	 * History names shown in historyListView; onItemClick indexes it by row position, so it must
	 * stay the same list given to historyAdapter.
	 */
	private List historyList;
	private ListView hotListView;
	private HotAdapter hotAdapter;
	/**
	 * Last name picked; stays null until a pick, which onBackPressed checks.
	 */
	private String selectedName;
	//索引
	private Map cityIndex;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.search_dest);
		historyListView = (ListView) findViewById(R.id.search_dest_his);
		historyListView.setOnItemClickListener(this);
		cityListView=(ExpandableListView) findViewById(R.id.search_dest_lvCity);
		cityListView.setOnChildClickListener(this);
		historyTitle=(TextView) findViewById(R.id.search_dest_his_tx);

		hotListView=(ListView) findViewById(R.id.search_dest_host_list);
		hotListView.setOnItemClickListener(this);
		// top back and right button
		backOffButton = (ImageButton) findViewById(R.id.btnBackOff);
		backOffButton.setOnClickListener(this);
		confirmView = (TextView) findViewById(R.id.v_headRight);
		confirmView.setOnClickListener(this);
		// top edit text
		searchEdit = (ClearEditText) findViewById(R.id.tvHeaderTitle);
		// 所有目的地
		allCities = appService.getCities();
		hotList=appService.getHotList();
		// cityIndex maps an uppercase initial to the list of city names under it, and initials
		// collects each distinct key once.
		cityIndex=new HashMap();
		initials=new ArrayList();
		buildIndex(allCities, cityIndex, initials);
		// 历史纪录
		historyAdapter = new HistoryAdapter(this);
		hotAdapter=new HotAdapter(this);
		// With no hot list the hot view gets no adapter and stays empty.
		if(hotList!=null){
			hotAdapter.setItems(hotList);
			hotListView.setAdapter(hotAdapter);
		}
		historyList=new ArrayList();
		historyList=appService.getHistory(false);
		// isEmpty is called on the service result directly, so getHistory must return a non-null
		// list; an empty history hides both the title and the list.
		if(historyList.isEmpty()){
			historyTitle.setVisibility(View.GONE);
			hideViews(historyListView);
		}else{
			showViews(historyListView);
			historyAdapter.setItems(historyList);
			historyListView.setAdapter(historyAdapter);
		}
		//字母列表
		cityAdapter = new ExpandableCityAdapter(this);
		// Sorting must happen before setData: the adapter keeps this list by reference but builds
		// its child lists in the order seen at setData, so a later sort would pair letters with
		// the wrong names. Example: keys found as S then B become B, S, and setData then fetches
		// the B names first.
		Collections.sort(initials, new PinyinComparator());
		cityAdapter.setData(initials, cityIndex);
		cityListView.setAdapter(cityAdapter);
	}
	
	/**
	 * Only cities with isFavorite() are indexed; others never appear in the letter list. For a
	 * city with pinyin "beijing" the key is "B" and its name is appended to the "B" list, created
	 * on first use, so names keep the order of cityList. After each added city the key set is
	 * rescanned and any key not yet in initials is appended, which leaves initials holding every
	 * key once, in discovery order until onCreate sorts it.
	 */
	private static void buildIndex(List cityList, Map idx, List initials){
		for (Object g : cityList) {
			City c=(City) g;
			if (c.isFavorite()) {
				String pinYin = c.getPinyin().toUpperCase();
				// Only the first character is used; pinyin must be non-empty for subSequence(0, 1)
				// to succeed.
				String initial = pinYin.subSequence(0, 1).toString();
				List names = (List) idx.get(initial);
				if (names == null) {
					names = new ArrayList();
					idx.put(initial, names);
				}
				names.add(c.getName());
				// 所有首字母
				Iterator it = idx.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (!initials.contains(key)) {
						initials.add(key);
					}
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // The tapped list is told apart by comparing the row's adapter with each adapter field by
       // identity; taps from any other list do nothing.
       if(parent.getAdapter()==historyAdapter){
		selectedName=(String) historyList.get(position);
		finishWithResult(selectedName);
       }else if(parent.getAdapter()==hotAdapter){
    	   selectedName=(String) hotList.get(position);
   		   finishWithResult(selectedName);
       }
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// This relies on childNames being aligned with groupNames.
		selectedName=(String) ((List)cityAdapter.childNames.get(groupPosition)).get(childPosition);
		// An empty name falls back to the fixed default text instead of returning nothing.
		if(CacheUtils.isEmpty(selectedName)){
			selectedName="目的地";
		}
		finishWithResult(selectedName);
		// Returning true marks the click as handled.
		return true;
	}
	/**
	 * Shared exit for every pick: the caller reads the name from the "object" extra of a RESULT_OK
	 * result.
	 */
	private void finishWithResult(String name) {
		Intent intent=new Intent();
		intent.putExtra("object", name);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
		animateBack();
	}

	/**
	 * Back reports RESULT_OK with whatever was last selected; with nothing picked it reports no
	 * result, so the search keeps its destination.
	 */
	@Override
	public void onBackPressed() {
		if (selectedName != null)
			this.finishWithResult(selectedName);
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
        if(v==backOffButton){
        	this.onBackPressed();
        }else if(v==confirmView){
        		// Spaces are stripped before the empty check, so input of only spaces counts as
        		// empty and makes the field shake with its hint text instead of returning.
        		String input = AppUtil.stripSpaces(searchEdit.getEditableText());
    			if (CacheUtils.isEmpty(input)) {
    				searchEdit.shake(CacheUtils.toText(searchEdit.getHint()));
    			} else {
    				finishWithResult(input);
    			}
        }
	}
	/**
	 * 字母索引
	 */
	final class ExpandableCityAdapter extends BaseExpandableListAdapter {

		LayoutInflater inflater;
		/**
		 * Empty defaults keep every count at zero until setData runs.
		 */
		List groupNames = Collections.emptyList();
		List childNames = Collections.emptyList();

		ExpandableCityAdapter(Activity parent) {
			inflater = parent.getLayoutInflater();
		}
		/**
		 * Builds childNames so that entry i is the name list for groups[i]. Every group must be a key
		 * of map, or that group's child count fails. Both lists are kept by reference.
		 */
		public final void setData(List groups, Map map) {
			 List children = new ArrayList();
			for (Object element : groups) {
				children.add(map.get(element));
			}
			groupNames = groups;
			childNames = children;
			this.notifyDataSetChanged();
		}
		@Override
		public final int getGroupCount() {
			return groupNames.size();
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return ((List) childNames.get(groupPosition)).size();
		}

		@Override
		public final Object getGroup(int groupPosition) {
			return groupNames.get(groupPosition);
		}

		@Override
		public final Object getChild(int groupPosition, int childPosition) {
			return ((List) childNames.get(groupPosition)).get(childPosition);
		}

		/**
		 * Group ids are simply group positions, and child ids are child positions.
		 */
		@Override
		public final long getGroupId(int id) {
			return id;
		}

		@Override
		public final long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public final boolean hasStableIds() {
			return true;
		}

		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
			GroupHolder holder;
			// Recycles the passed view: the holder is made once per inflated view and stored as
			// its tag, so later calls skip findViewById.
			if (v == null) {
				v = inflater.inflate(R.layout.expand_list_group, null);
				holder = new GroupHolder(v);
				v.setTag(holder);
			} else {
				holder = (GroupHolder) v.getTag();
			}
			holder.label.setText((CharSequence) groupNames.get(groupPosition));
			return v;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
			ChildHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.expand_list_child, null);
				holder = new ChildHolder(v);
				v.setTag(holder);
			} else {
				holder = (ChildHolder) v.getTag();
			}
			holder.label.setText((CharSequence) ((List) childNames.get(groupPosition)).get(childPosition));
			return v;
		}

		@Override
		public final boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		final class ChildHolder {
			TextView label;

			ChildHolder(View v) {
				label = (TextView) v
						.findViewById(R.id.expand_list_child_tx);
			}
		}

		final class GroupHolder {
			TextView label;

			GroupHolder(View v) {
				label = (TextView) v
						.findViewById(R.id.expand_list_group_tx);
			}
		}
	}

	/**
	 * 历史纪录
	 */
	final class HistoryAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List items = new ArrayList();

		HistoryAdapter(Activity parent) {
			inflater = parent.getLayoutInflater();
		}

		/**
		 * Keeps the given list by reference, then refreshes through the outer historyAdapter
		 * field, which onCreate assigns before this is called.
		 */
		public final void setItems(List items) {
			this.items = items;
			SearchDestActivity.this.historyAdapter.notifyDataSetChanged();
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
		public final View getView(int position, View view, ViewGroup parent) {
			HistoryHolder holder;
			if (view == null) {
				// History rows reuse the group-header layout and its label.
				view = inflater.inflate(R.layout.expand_list_group, null);
				holder = new HistoryHolder(view);
				view.setTag(holder);
			} else {
				holder = (HistoryHolder) view.getTag();
			}
			holder.label.setText((String) items.get(position));

			return view;
		}

		final class HistoryHolder {
			TextView label;

			HistoryHolder(View view) {
				label = (TextView) view.findViewById(R.id.expand_list_group_tx);
			}

		}
	}
	/**
	 * Hot destination rows; same shape as the history adapter, one name string per row.
	 */
	final class HotAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List items = new ArrayList();

		HotAdapter(Activity parent) {
			inflater = parent.getLayoutInflater();
		}

		/**
		 * The refresh goes through the outer historyAdapter field, which onCreate creates before
		 * this call.
		 */
		public final void setItems(List items) {
			this.items = items;
			SearchDestActivity.this.historyAdapter.notifyDataSetChanged();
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
		public final View getView(int position, View view, ViewGroup parent) {
			HotHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.expand_list_group, null);
				holder = new HotHolder(view);
				view.setTag(holder);
			} else {
				holder = (HotHolder) view.getTag();
			}
			holder.label.setText((String) items.get(position));

			return view;
		}

		final class HotHolder {
			TextView label;

			HotHolder(View view) {
				label = (TextView) view.findViewById(R.id.expand_list_group_tx);
			}

		}
	}
	/**
	 * Orders initials by plain String.compareTo, so single uppercase letters sort A to Z; any
	 * non-String element fails the cast.
	 */
	final class PinyinComparator implements Comparator {

		@Override
		public final int compare(Object lhs, Object rhs) {
			return ((String) lhs).compareTo((String) rhs);
		}
	}
}

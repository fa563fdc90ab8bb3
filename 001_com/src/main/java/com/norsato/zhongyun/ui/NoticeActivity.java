/*
 * Lets the user switch reminders on or off, pick a ring and choose how many hours ahead to be
 * reminded. The switch saves its state through AppUtil.setAwokeEnabled and shows or hides the ring
 * and time rows. The ring row opens ChooseRingActivity, and the time row opens a ListDialog built
 * from hourOptions, where a pick is stored through appService.setAdvanceHours. onResume redraws
 * the ring name and advance time from appService whenever the screen comes back to the front, such
 * as after ChooseRingActivity closes.
 */
package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.myview.ListDialog;
import com.norsato.zhongyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoticeActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Hours offered in the time dialog; timeOptions is built from it in the same order, so one row
     * position indexes both.
     */
    private int[] hourOptions;

    private ToggleButton switchButton;
    private View timeRow;
    private View ringRow;
    private ListView listView;

    private TextView ringText;
    private TextView timeText;
    private TimerAdapter adapter;
    private List timeOptions;

    {
        hourOptions = new int[]{1,2,3};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_notice);

        initHeader("通知设置");

        switchButton = (ToggleButton) findViewById(R.id.tb_notice);
        // This checked state is replaced a few lines below by AppUtil.isAwokeEnabled, so the
        // switch ends up showing that value.
        switchButton.setChecked(appService.isNoticeEnabled());
        switchButton.setOnClickListener(this);

        timeRow = findViewById(R.id.more_notice_time);
        timeRow.setOnClickListener(this);
        ringRow = findViewById(R.id.v_chooseRing);
        ringRow.setOnClickListener(this);

        ringText = (TextView) findViewById(R.id.tv_defualtring);
        timeText = (TextView) findViewById(R.id.more_notice_time_tx);


        AppUtil.getRingtones(this);
        boolean awoke = AppUtil.isAwokeEnabled(this);
        switchButton.setChecked(awoke);
        // Here only the ring row follows the switch; the time row's visibility changes only in
        // onClick.
        ringRow.setVisibility(awoke ? View.VISIBLE : View.GONE);
        int hours = appService.getAdvanceHours();
        // A stored value of 0 or less is shown as 1 hour here, but onResume runs after onCreate
        // and rewrites this text, showing a prompt when the stored value is 0.
        if (hours <= 0) {
            hours = 1;
        }
        timeText.setText("提前" + hours + "小时");
        timeOptions = new ArrayList();
        // One label per option, e.g. 2 becomes "提前2小时", the same text onItemClick shows for that
        // pick.
        for (int hour : hourOptions) {
            timeOptions.add("提前" + hour + "小时");
        }

    }

    @Override
    public void onClick(View view) {
        if (timeRow == view) {
            // Activity.showDialog calls onCreateDialog only the first time id 1 is shown and
            // reuses that dialog afterwards.
            showDialog(1);
        } else if (view == switchButton) {
            // The new checked state is saved first, then both rows are shown or hidden to match
            // it.
            boolean enabled = switchButton.isChecked();
            AppUtil.setAwokeEnabled(this, enabled);
            ringRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
            timeRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        } else if (view == ringRow) {
            Intent intent = new Intent(this, ChooseRingActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 1) {
            ListDialog listDialog = new ListDialog(this);
            dialog = listDialog.createDialog("提醒我");
            this.listView = listDialog.getListView();
            adapter = new TimerAdapter();
            listView.setAdapter(adapter);
            // The 320dp height cap applies only above 8 options, so the three hours above stay
            // under it.
            if (hourOptions.length > 8) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                listDialog.setMaxHeight(AppUtil.dpToPx(dm, 320));
            }
            adapter.setItems(timeOptions);
            listView.setOnItemClickListener(this);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (adapterView.getAdapter() == adapter) {
            // Position maps straight to hourOptions, e.g. row 1 gives 2 hours, which is saved,
            // closes dialog 1 and is shown as "提前2小时".
            int hour = hourOptions[position];
            appService.setAdvanceHours(hour);
            dismissDialog(1);
            timeText.setText("提前" + hour + "小时");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A ring id of 0 shows the default label; any other id shows the title
        // AppUtil.getDefaultRing returns.
        if (appService.getRingId() == 0) {
            ringText.setText("默认铃声");
        } else {
            ringText.setText(AppUtil.getDefaultRing(this).title);
        }
        if (appService.getAdvanceHours() == 0) {
            timeText.setText("请设置闹铃的提醒时间");
        } else {
            timeText.setText("提前" + appService.getAdvanceHours() + "小时");
        }

    }

    private final class TimerViewHolder {
        TextView contentView;
    }

    private final class TimerAdapter extends BaseAdapter {

        List items;
        LayoutInflater inflater;

        {
            // Starts as the shared empty list so getCount is 0 until setItems supplies options; a
            // null argument is ignored and the earlier items stay.
            items = Collections.EMPTY_LIST;
            inflater = getLayoutInflater();
        }

        public final void setItems(List items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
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
            String option = (String) items.get(position);
            TimerViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.timer_select_item, null);
                holder = new TimerViewHolder();
                holder.contentView = (TextView) view.findViewById(R.id.tv_content);
                view.setTag(holder);
            } else {
                holder = (TimerViewHolder) view.getTag();
            }
            holder.contentView.setText(option);
            return view;
        }
    }
}

/*
 * Shows one order's details. onCreate finds the order in the local KyOrder entity store by the
 * "extra_value" id and fills the views at once through init. It then starts OrderLoadTask with the
 * order key. When ticketService returns an order, that order replaces the field and init runs
 * again to refresh every view. The ticket row, made visible for completed orders, opens
 * TicketActivity with the same id.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.timezone.DateUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;

import java.util.Date;

public class MyOrderDetailActivity extends FragmentBaseActivity implements
        View.OnClickListener {

    private KyOrder order;
    private TextView orderTitleText, dateText, timeText, numText;
    private TextView amountText, stateText, codeText;
    private TextView takerNameText, takerNumText, takerMobileText;
    private View ticketView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        initHeader("订单详情");

        orderTitleText = (TextView) findViewById(R.id.order_detail_title);
        dateText = (TextView) findViewById(R.id.order_detail_ticket_date);
        timeText = (TextView) findViewById(R.id.order_detail_ticket_time);
        numText = (TextView) findViewById(R.id.order_detail_ticket_num);
        amountText = (TextView) findViewById(R.id.order_detail_ticket_acount);
        stateText = (TextView) findViewById(R.id.order_detail_ticket_state);
        codeText = (TextView) findViewById(R.id.order_detail_ticket_code);
        ticketView = findViewById(R.id.order_detail_ticket);
        ticketView.setOnClickListener(this);

        takerNameText = (TextView) findViewById(R.id.order_detail_taker_name);
        takerNumText = (TextView) findViewById(R.id.order_detail_taker_num);
        takerMobileText = (TextView) findViewById(R.id.order_detail_taker_mobile);

        // The ticket service has to be set up before OrderLoadTask, because its doInBackground
        // calls ticketService.
        initTicketService();

        final String orderId = CacheUtils
                .toString(getIntent().getStringExtra("extra_value"));
        // The local copy fills the screen right away while the remote fetch runs.
        order = (KyOrder) serviceContainer.getEntityStore(KyOrder.class)
                .find(orderId);

        init();
        // The key's toString() is the string that doInBackground passes to fetchOrder.
        new OrderLoadTask(this).execute(new String[]{order.getKey().toString()});
    }

    private void init() {
        Coach coach = order.getCoach();
        // init only ever makes the ticket row visible and never hides it, so once shown it stays
        // shown after a refresh.
        if (order.isCompleted()) {
            ticketView.setVisibility(View.VISIBLE);
        }
        orderTitleText.setText(coach.getTitle());
        dateText.setText(AppUtil.formatRelativeDate(coach.getDepartureTime(),
                DateUtil.daysBetween(coach.getDepartureTime(), new Date())));
        timeText.setText(coach.formatDepartureTime());
        numText.setText(String.valueOf(order.getCount()));
        // The amount is shown with a "￥" prefix before getPayAmount().
        amountText.setText("￥" + order.getPayAmount());
        stateText.setText(order.getStatusText());
        codeText.setText(order.getOrderNo());

        takerNameText.setText(order.getName());
        takerNumText.setText(order.getIdNumber());
        takerMobileText.setText(order.getTakerMobile());
    }

    @Override
    public void onClick(View v) {
        if (v == ticketView) {
            String orderId = order.getKey().getId();
            Intent intent = new Intent(this, TicketActivity.class);
            intent.putExtra("extra_value", orderId);
            startActivityForResult(intent, 1);
        }
    }

    final class OrderLoadTask extends BaseTask {
        public OrderLoadTask(Activity context) {
            super(context, "加载中...", true, true);
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // params[0] is the key string passed to execute in onCreate.
            String key = (String) params[0];
            KyOrder found = ticketService.fetchOrder(key);
            if (found != null) {
                // The field is replaced only when an order came back. On null the stored order
                // stays and the task reports false.
                order = found;
                return true;
            }
            return false;
        }

        @Override
        protected final void onSuccess() {
            // Runs init again so every view reflects the fetched order.
            init();
        }
    }
}

/*
 * Shows the logged-in user's stored orders in the order tab. Each create and each resume runs
 * loadOrders. When no one is logged in, it shows dialog 1, which offers login through listeners
 * that receive this activity. Otherwise it refreshes the user, gets the OrderRepository from
 * appComponent and lists its stored orders, or shows the empty text when that list is null.
 * Tapping an order opens payment for a part-paid order and the detail screen for any other,
 * passing the order key id as "extra_value".
 */
package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.timezone.DateUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyOrderActivity extends MyTabActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,MyTabActivity.TabChild {

    /**
     * Assigned in loadOrders before the adapter is created; OrderAdapter.getView relies on it
     * being set.
     */
    private LayoutInflater inflater;

    private ImageButton searchButton;
    private ListView orderList;

    // order service
    private OrderRepository orderService;

    // data
    private List orders;
    private OrderAdapter orderAdapter;

    private TextView emptyText;

    // 打开登录界面，结果在 onActivityResult 中处理
    static void startLogin(MyOrderActivity activity) {
        // Request code 1000 is the one onActivityResult checks for.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_msg);
        findTabViews();
        loadOrders();
    }

    private void loadOrders() {
        if (!isLoggedIn()) {
            showDialog(1);
        }
        if (isLoggedIn()) {
            refreshUser();
            inflater = getLayoutInflater();
            // A new adapter is made and the repository fetched again on every call, so each resume
            // rebuilds the list from stored orders.
            orderAdapter = new OrderAdapter();
            // 初始化订单仓库
            orderService = (OrderRepository) appComponent
                    .getComponent(OrderRepository.class);
            orders = orderService.listStoredOrders();
            // Only a null result shows the empty text. An empty non-null list takes the list
            // branch and shows an empty list.
            if (orders != null) {
                orderAdapter.setOrders(orders);
                orderList.setAdapter(orderAdapter);

                hideViews(emptyText);
                showViews(orderList);
            } else {
                hideViews(orderList);
                showViews(emptyText);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadOrders();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 is the login prompt that loadOrders shows when no one is logged in.
        if (id == 1) {
            MessageDialog builder = new MessageDialog(this);
            builder.setMessage("您还没登录，请登录后查看");
            builder.setPositiveText("去登录");
            builder.setPositiveListener(new MyOrderConfirmListener(this));
            builder.setNegativeListener(new MyOrderDismissListener(this));
            return builder.build();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected final void findTabViews() {
        super.findTabViews();
        setHeaderTitle("订单");

        // The header's right button is stored as both searchButton and rightHeadView, and gets the
        // search background.
        rightHeadView = searchButton = (ImageButton) findViewById(R.id.v_headRight);
        rightHeadView.setBackgroundResource(R.drawable.search);
        orderList = (ListView) findViewById(R.id.order_msg_list);
        emptyText = (TextView) findViewById(R.id.order_msg_nolist);

        orderList.setOnItemClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public final void onChildNewIntent(Intent intent) {
        // Only replaces the activity's intent; nothing is reloaded here.
        setIntent(intent);
    }

    @Override
    public final void onChildActivityResult(int requestCode, int resultCode,
                                            Intent data) {
    }

    @Override
    public final void onChildBackPressed() {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            Intent intent = new Intent(this, OrderSearchActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        if (parent.getAdapter() == orderAdapter) {
            KyOrder order = (KyOrder) orders.get(position);
            // Part-paid orders go to payment, every other order to the detail screen. Both get the
            // key id under "extra_value".
            if (order.isPartPaid()) {
                Intent intent = new Intent(this, OrderPayActivity.class);
                intent.putExtra("extra_value", order.getKey().getId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MyOrderDetailActivity.class);
                intent.putExtra("extra_value", order.getKey().getId());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            // Cancelling login leaves the tab via onBackPressed. Any
            // other result refreshes the user, and the following onResume reloads the orders.
            if (resultCode == RESULT_CANCELED) {
                // Backing out of the tab after a cancelled login keeps a logged-out user off the
                // order list.
                onBackPressed();
            } else
                refreshUser();
        }
    }

    final class OrderAdapter extends BaseAdapter {
        /**
         * It starts empty so getCount is 0 before setOrders. setOrders ignores null and keeps the
         * current list.
         */
        private List orders = new ArrayList();

        public final void setOrders(List orders) {
            if (orders != null) {
                this.orders = orders;
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return orders.size();
        }

        @Override
        public final Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            OrderViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_car_item, null);
                holder = new OrderViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            final KyOrder order = (KyOrder) orders.get(position);
            holder.titleText.setText(order.getCoach().getTitle());

            Date departureTime = order.getCoach().getDepartureTime();
            Date now = new Date();
            // The day offset between departure and now lets formatRelativeDate give a date
            // relative to today.
            int dayOffset = DateUtil.daysBetween(departureTime, now);
            holder.dateText.setText(AppUtil
                    .formatRelativeDate(departureTime, dayOffset));

            holder.timeText.setText(order.getCoach().formatDepartureTime());
            // The ticket count is shown with the suffix "张".
            holder.countText.setText(CacheUtils.toText(order.getCount()) + "张");
            return convertView;
        }

        private final class OrderViewHolder {
            View itemView;
            TextView titleText;
            TextView dateText;
            TextView timeText;
            TextView countText;

            public OrderViewHolder(View itemView) {
                this.itemView = itemView;
                titleText = (TextView) itemView.findViewById(R.id.order_item_title);
                dateText = (TextView) itemView.findViewById(R.id.order_car_item_date);
                timeText = (TextView) itemView.findViewById(R.id.order_car_item_time);
                countText = (TextView) itemView.findViewById(R.id.order_car_item_num);
            }
        }

    }
}

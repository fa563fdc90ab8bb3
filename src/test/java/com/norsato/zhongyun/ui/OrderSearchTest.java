/*
 * Drives order search from end to end. The test seeds orders through Orders and searches by ID
 * number on OrderSearchActivity. It then reads the valid and invalid pages of
 * OrderSearchDetailActivity and opens rows into MyOrderDetailActivity through the Intent each tap
 * records. The second test builds the detail screen directly from an Intent that carries a name
 * with no orders. waitForRows polls through Steps.waitFor, because the lists fill after their
 * screens are set up.
 */
package com.norsato.zhongyun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.Orders;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: order search by name or ID number, its valid and invalid pages, and an order's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderSearchTest extends Orders.Backend {
    /**
     * The ID number shared by all of 王小明's seeded orders, so a search for it gathers every one of
     * them and none of 李四's.
     */
    static final String ID = "440101199001011234";

    @Test
    public void searchShowsValidAndInvalidOrdersAndOpensOne() throws Exception {
        Orders orders = new Orders();
        Coach coach = orders.coach(86400000L);
        // This unpaid order and the paid one below are the two rows the valid page must list; 李四's
        // order has another ID number and stays out of the results.
        orders.order(coach, "王小明", ID, 2);
        orders.pay(orders.order(coach, "王小明", ID, 1));
        orders.order(coach, "李四", "440101198001015678", 1);
        // With paySeconds at 0, the order placed next is the one the invalid page lists and whose
        // detail reads 订单过期.
        BackendServer.paySeconds = 0;
        KyOrder expired = orders.order(coach, "王小明", ID, 3);
        orders.tickets.isExpired(null);

        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
        TextView field = search.findViewById(R.id.order_search_name);
        // A tap on an empty field must start nothing and only animate the field.
        search.findViewById(R.id.order_search_ok).performClick();
        assertNotNull("the empty field does not shake", field.getAnimation());
        assertNull(shadowOf(search).getNextStartedActivity());
        // The leading space must not stop the search from matching the ID number.
        field.setText(" " + ID);
        search.findViewById(R.id.order_search_ok).performClick();

        Intent next = shadowOf(search).getNextStartedActivity();
        OrderSearchDetailActivity detail = Robolectric.buildActivity(OrderSearchDetailActivity.class, next).setup().get();
        // The search was by ID number, yet the header names the person the orders belong to.
        assertEquals("王小明的订单", ((TextView) detail.findViewById(R.id.tvHeaderTitle)).getText().toString());
        ListView valid = detail.findViewById(R.id.lv_validorder);
        // The rows load after setup, so the count is polled rather than read at once.
        waitForRows(valid, 2);
        detail.findViewById(R.id.tv_invalidorder).performClick();
        ListView invalid = detail.findViewById(R.id.lv_invalidorder);
        waitForRows(invalid, 1);

        shadowOf(invalid).performItemClick(0);
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(MyOrderDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen receives the order through the "extra_value" extra, which holds the id
        // of the order's key.
        assertEquals(expired.getKey().getId(), open.getStringExtra("extra_value"));
        MyOrderDetailActivity shown = Robolectric.buildActivity(MyOrderDetailActivity.class, open).setup().get();
        assertEquals("订单过期", ((TextView) shown.findViewById(R.id.order_detail_ticket_state)).getText().toString());

        detail.findViewById(R.id.tv_validorder).performClick(); // back: each page keeps its own orders
        assertEquals(2, valid.getAdapter().getCount());
        assertEquals(1, invalid.getAdapter().getCount());
        KyOrder row = (KyOrder) valid.getAdapter().getItem(1);
        // Row 1 on the valid page must be a different order from the expired one, so the tap below
        // proves the valid page opens its own row and not the invalid page's.
        assertNotEquals(expired.getKey().getId(), row.getKey().getId());
        shadowOf(valid).performItemClick(1);
        assertEquals(row.getKey().getId(), shadowOf(detail).getNextStartedActivity().getStringExtra("extra_value"));
    }

    @Test
    public void aNameWithNoOrdersOpensAnEmptySearch() {
        Orders orders = new Orders();
        orders.order(orders.coach(86400000L), "王小明", ID, 1);
        // The name 张三 matches none of the seeded orders.
        Intent next = new Intent().putExtra("extra_value", "张三");
        OrderSearchDetailActivity detail = Robolectric.buildActivity(OrderSearchDetailActivity.class, next).setup().get();
        // With no orders found, the header falls back to plain 订单 instead of a name.
        assertEquals("订单", ((TextView) detail.findViewById(R.id.tvHeaderTitle)).getText().toString());
        ((ViewPager) detail.findViewById(R.id.orderviewpager)).setCurrentItem(1); // a swipe to the empty invalid page
    }

    /**
     * Polls until the list has an adapter, which may be set only after loading, and that adapter
     * holds exactly rows items; a count that never matches fails once Steps.waitFor's time limit
     * passes.
     */
    static void waitForRows(ListView list, int rows) throws InterruptedException {
        Steps.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }
}

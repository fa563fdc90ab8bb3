/*
 * Runs TicketServiceImpl's search and ordering through OrderRepository against BackendServer,
 * prepared by the Orders.Backend base class. The first test searches from SystemManager's first
 * station to 深圳 for tomorrow and orders two tickets on the first coach. It then checks that the
 * order is stored locally, pointing at that coach. The second test uses the Orders helper to store
 * two paid orders and shows that listUpcomingOrders drops the one whose coach has been removed.
 */
package com.norsato.zhongyun.ticket.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.Orders;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.ticket.OrderLine;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ticket.TicketQuery;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A coach search and an order through TicketServiceImpl against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketServiceImplTest extends Orders.Backend {
    @Test
    public void searchFindsTheSeededCoachesAndAnOrderIsStoredForTheUser() {
        AppCore core = ((BuyApplication) RuntimeEnvironment.getApplication()).getCore();
        SystemManager system = (SystemManager) core.getComponent(SystemManager.class);
        OrderRepository tickets = (OrderRepository) core.getComponent(OrderRepository.class);
        // The first station SystemManager lists becomes the start; its key id is what the query
        // takes.
        KyStation start = (KyStation) system.getStations().get(0);
        TicketQuery query = new TicketQuery();
        query.setStartStation(start.getKey().getId());
        query.setEndStation("深圳");
        // 86400000 ms is one day, so the departure date is this time tomorrow.
        query.setDate(new Date(System.currentTimeMillis() + 86400000L));
        query.setPage(1);
        List coaches = tickets.searchCoaches(query);
        // Page 1 returns 30 coaches, and every one checked is enabled and runs between the two
        // stations queried.
        assertEquals(30, coaches.size());
        Coach coach = (Coach) coaches.get(0);
        assertEquals(start.getName(), coach.getStartStation());
        assertEquals("深圳", coach.getEndStation());
        assertTrue(coach.isEnabled());

        // The search needed no login, but saveOrder does, so the login comes only here.
        assertTrue(system.checkCredential("13800138000", "123456"));
        OrderLine line = new OrderLine();
        // The line is tied to the coach through the coach's key id; the stored order's getCoach()
        // later returns that same key.
        line.setId(coach.getKey().getId());
        line.setName("王小明");
        line.setMobile("13800138000");
        line.setIdCard("440101199001011234");
        line.setCount(2);
        KyOrder order = tickets.saveOrder(line);
        assertEquals(KyOrder.statusAwaitingPayment.id, order.getState());
        // The pay amount is the ticket count times the coach price, exactly, since the delta is 0;
        // for example, 2 tickets at 75 make 150.
        assertEquals(2 * coach.getPrice(), order.getPayAmount(), 0);
        // listStoredOrders reads the local store, which now holds only the order just saved.
        List stored = tickets.listStoredOrders();
        assertEquals(1, stored.size());
        KyOrder again = (KyOrder) stored.get(0);
        assertEquals(order.getKey(), again.getKey());
        assertEquals(coach.getKey(), again.getCoach().getKey());
    }

    /** The paid orders still to depart, for the reminders: one stored without its coach is left out. */
    @Test
    public void aPaidOrderWithoutItsCoachIsLeftOutOfTheUpcomingOnes() {
        Orders orders = new Orders();
        // A coach departing one day (86400000 ms) from now.
        Coach coach = orders.coach(86400000L);
        KyOrder paid = orders.pay(orders.order(coach, "王小明", "440101199001011234", 1));
        // A second paid order on the same coach for the same taker, differing only in its count of
        // 2.
        KyOrder coachless = orders.pay(orders.order(coach, "王小明", "440101199001011234", 2));
        // The coach is removed, then touch() and flush() write the change, so the stored copy that
        // listUpcomingOrders reads has no coach.
        coachless.setCoach(null);
        coachless.touch();
        coachless.flush();
        List upcoming = orders.tickets.listUpcomingOrders();
        // Only the order that still has its coach comes back.
        assertEquals(1, upcoming.size());
        assertEquals(paid.getKey(), ((KyOrder) upcoming.get(0)).getKey());
    }
}

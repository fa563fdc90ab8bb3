/*
 * Gives backend tests the app's own account, order and payment paths without any screen. An Orders
 * must be made inside a Robolectric test whose application is BuyApplication. Its fields pull
 * SystemManager and OrderRepository from the AppCore, and the constructor logs the demo account
 * in. coach() loads one route into BackendServer and searches it back, order() saves an order for
 * that coach, and pay() sets Payments to paid, runs PayTask and reads the stored order again.
 * Tests extending Backend share one server per class and get the payment state reset after each
 * test.
 */
package com.norsato.zhongyun;

import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.ticket.OrderLine;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ticket.TicketQuery;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import stubs.Payments;

/**
 * Orders of the demo account, made the way the app makes them: logged in through the app's
 * SystemManager, ordered on the backend stand-in through OrderRepository, paid through the Alipay
 * stand-in (Payments.setPaid(true); a test resets it) and the app's notifyPay call.
 */
public final class Orders {
    /**
     * Field initializers run before the constructor body, so both components exist when the login
     * runs; any other application class throws ClassCastException here.
     */
    public final AppCore core = ((BuyApplication) RuntimeEnvironment.getApplication()).getCore();
    public final SystemManager system = (SystemManager) core.getComponent(SystemManager.class);
    public final OrderRepository tickets = (OrderRepository) core.getComponent(OrderRepository.class);

    public Orders() {
        // A refused login fails the test as soon as the Orders is constructed.
        assertTrue(system.checkCredential("13800138000", "123456"));
    }

    /** Base of the tests against the backend stand-in: it runs for the whole class, payments reset after each test. */
    public abstract static class Backend {
        @BeforeClass
        public static void startServer() throws Exception {
            // One server serves every test of the subclass; it is started before any test method
            // creates an Orders.
            BackendServer.start();
        }

        @AfterClass
        public static void stopServer() {
            BackendServer.stop();
        }

        @After
        public void reset() {
            // Both are static and would carry into the next test: the paid flag and the pay window
            // go back to false and 900.
            Payments.setPaid(false);
            BackendServer.paySeconds = 900;
        }
    }

    /** A coach to 惠州 from the first station, departing at the minute `later` ms from now. */
    public Coach coach(long later) {
        Date depart = new Date(System.currentTimeMillis() + later);
        // The route's departure is written as HH:mm only, so seconds are dropped. For example,
        // later = 3,600,000 at 10:15:30 gives "11:15", one hour ahead rounded down to the minute.
        BackendServer.load("route|9|ZY001|惠州|huizhou|广东|" + new SimpleDateFormat("HH:mm").format(depart) + "|60.0|45|中型高一|0");
        TicketQuery query = new TicketQuery();
        // The start is the id of the first station the app lists; the destination is given by
        // name.
        query.setStartStation(((KyStation) system.getStations().get(0)).getKey().getId());
        query.setEndStation("惠州");
        query.setDate(depart);
        query.setPage(1);
        // Only page 1 is searched, and the first match is returned; get(0) throws
        // IndexOutOfBoundsException if the search finds nothing.
        return (Coach) tickets.searchCoaches(query).get(0);
    }

    public KyOrder order(Coach coach, String name, String idcard, int count) {
        // The order line carries the coach's key id plus the passenger fields; the mobile is the
        // logged-in account's.
        OrderLine line = new OrderLine();
        line.setId(coach.getKey().getId());
        line.setName(name);
        line.setMobile("13800138000");
        line.setIdCard(idcard);
        line.setCount(count);
        return tickets.saveOrder(line);
    }

    /** The order paid with Alipay, as the backend's notifyPay returns and the app stores it. */
    public KyOrder pay(KyOrder order) {
        // The paid flag is set before PayTask runs. The order is then read back by its key, so the
        // caller sees it as the app stored it after the pay call rather than the object passed in.
        Payments.setPaid(true);
        new PayTask(null).pay(order.pay(102).title);
        return tickets.findOrderByNo(order.getKey().getId());
    }
}

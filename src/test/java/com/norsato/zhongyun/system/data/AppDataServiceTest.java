/*
 * Checks SystemManager's login against BackendServer, which the Orders.Backend base class
 * prepares, and checks that a second AppCore built on the same application restores that login. A
 * wrong password is refused and leaves the chief user in place. The right one switches to the
 * account and opens the KyOrder store. A new core created with AppCore.create then reads back the
 * same user key. Its OrderRepository answers isExpired(null) true while that session holds and
 * false after clearUser().
 */
package com.norsato.zhongyun.system.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.Orders;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.user.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login through AppDataService against the backend stand-in, and its restoration at the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppDataServiceTest extends Orders.Backend {
    @Test
    public void loginIsCheckedByTheBackendAndRestoredByTheNextCore() {
        BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
        AppCore core = app.getCore();
        SystemManager system = (SystemManager) core.getComponent(SystemManager.class);
        // A refused login returns false and leaves the current user unchanged: it is still the
        // chief.
        assertFalse(system.checkCredential("13800138000", "654321"));
        assertTrue(system.getUser().isChief());

        assertTrue(system.checkCredential("13800138000", "123456"));
        User user = system.getUser();
        assertEquals("13800138000", user.getMobile());
        // After a successful login, the core has an entity store for KyOrder.
        assertNotNull(core.getEntityStore(KyOrder.class));

        // A second core on the same application, as a later start would build, sharing whatever
        // the first core saved.
        AppCore next = AppCore.create(app);
        SystemManager restored = (SystemManager) next.getComponent(SystemManager.class);
        User again = restored.getUser();
        assertEquals(user.getKey(), again.getKey());
        // initUser must succeed on the restored user before the repository call on the next line
        // can use the session.
        assertTrue(User.initUser(again, next, restored));
        // The session is back: the backend answers a call that needs a login.
        assertTrue(((OrderRepository) next.getComponent(OrderRepository.class)).isExpired(null));

        // Clearing the user turns the same isExpired(null) call from true to false, so that call
        // tracks whether a login session is held.
        restored.clearUser();
        assertTrue(restored.getUser().isChief());
        assertFalse(((OrderRepository) next.getComponent(OrderRepository.class)).isExpired(null));
    }
}

/*
 * Checks RemoteClient end to end against BackendServer. client builds a ServiceClient from the
 * four URLs in BackendServer's properties file. Its registry has a Coach accessor that hands back
 * the decoded record, so results can be read field by field as SchemaSource. The tests call
 * methods by name with Param values and check the status and the decoded result.
 */
package com.norsato.mobile.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.norsato.stub.backend.BackendServer;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.ValueAccessor;
import com.norsato.zhongyun.Orders;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's RemoteClient over ServiceClient, against the backend stand-in at the app's URLs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class RemoteClientTest extends Orders.Backend {
    static RemoteClient client() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(BackendServer.PROPERTIES)) {
            p.load(in);
        }
        AccessorRegistry registry = new AccessorRegistry();
        // Registered under Coach, so records of that type decode to the raw SchemaSource instead
        // of an app object.
        registry.register(new ValueAccessor() {
            public Object read(SchemaSource s) { return s; }
            public void write(Object o, SchemaSource s) { }
            public RecordType getType() { return null; }
        }, "Coach");
        ServiceClient transport = new ServiceClient(RuntimeEnvironment.getApplication(), p.getProperty("URL1"), p.getProperty("URL2"),
                p.getProperty("URL3"), p.getProperty("URL4"), "$android_chief@vendor.example", "", "480x800", "1.0.0");
        return new RemoteClient(registry, transport, null);
    }

    @Test
    public void searchComesBackDecodedInPagesOf30() throws Exception {
        RemoteClient client = client();
        // 86400000 ms is 24 hours, putting the departure a day ahead of now.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        Response first = client.call("searcCoaches", Param.of("starts", "ZY001"), Param.of("dest", "深圳"), Param.of("depart", tomorrow), Param.of("page", 1));
        assertEquals(0, first.status);
        List<?> coaches = (List<?>) first.getResult();
        // The route holds 48 coaches at the backend, so page 1 is full at 30 and page 2 below
        // holds the remaining 18.
        assertEquals(30, coaches.size());
        SchemaSource coach = (SchemaSource) coaches.get(0);
        assertEquals("中运汽车总站", coach.lookup("stName").getString());
        assertEquals("深圳", coach.lookup("dtName").getString());
        assertEquals(75.0, coach.lookup("sale_price").getDouble(), 0);
        Response second = client.call("searcCoaches", Param.of("starts", "ZY001"), Param.of("dest", "深圳"), Param.of("depart", tomorrow), Param.of("page", 2));
        assertEquals(18, ((List<?>) second.getResult()).size());
    }

    @Test
    public void unknownCallGetsNonZeroStatus() throws Exception {
        // Any non-zero status passes; the exact code is left open.
        assertNotEquals(0, client().call("noSuchCall", Param.of("x", "y")).status);
    }
}

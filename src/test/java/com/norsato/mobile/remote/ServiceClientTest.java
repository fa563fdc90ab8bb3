/*
 * Drives ServiceClient against a JDK HttpServer on a free local port to show that each of its four
 * addresses is followed and remembered separately. Each send takes an ExchangeCallback that writes
 * the request body and reads the reply. The server records every path it sees, so the final list
 * shows which requests were redirected and which went straight to the new address.
 */
package com.norsato.mobile.remote;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ServiceClient's own handling of the answers of its four addresses, against a small local server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ServiceClientTest {
    /** Sends one byte and keeps the reply's text. */
    static final class Exchange implements ServiceClient.ExchangeCallback {
        String reply;

        public void writeRequest(OutputStream out) throws IOException {
            out.write('N');
        }

        public void readResponse(InputStream in) throws IOException {
            // The server answers with the request path, so reply names the address finally
            // reached.
            reply = new String(in.readAllBytes(), "utf-8");
        }
    }

    @Test
    public void redirectsMoveOnlyTheAddressTheyAnswer() throws Exception {
        // /sync and /dl answer 301 to /sync2 and /dl2; any other path answers 200 with its own path.
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            paths.add(path);
            if (path.equals("/sync") || path.equals("/dl")) {
                exchange.getResponseHeaders().add("Location", base + path + "2");
                // A length of -1 sends the 301 with no body.
                exchange.sendResponseHeaders(301, -1);
            } else {
                byte[] body = path.getBytes("utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            ServiceClient transport = new ServiceClient(RuntimeEnvironment.getApplication(), base + "/svc", base + "/report",
                    base + "/sync", base + "/dl", "$android_chief@vendor.example", "", "480x800", "1.0.0");
            // The second round must go straight to /sync2 and /dl2. The path list holds each
            // original path only once, which shows the redirect target was kept.
            for (int i = 0; i < 2; i++) {
                Exchange sync = new Exchange();
                transport.sendToSyncUri(sync);
                assertEquals("/sync2", sync.reply);
                Exchange download = new Exchange();
                transport.sendToDownloadUri(download);
                assertEquals("/dl2", download.reply);
            }
            Exchange service = new Exchange();
            transport.sendToServiceUri(service);
            assertEquals("/svc", service.reply);
            // Trace: round one hits /sync then /sync2, and /dl then /dl2; round two hits only
            // /sync2 and /dl2; the service address, never redirected, stays /svc.
            assertEquals(Arrays.asList("/sync", "/sync2", "/dl", "/dl2", "/sync2", "/dl2", "/svc"), paths);
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }
}

/*
 * Tests the tracker factory, its value-or-fallback helper and the URL fetcher under Robolectric.
 * The factory test replaces the static SdkRegistry.status with a not-started one and restores it
 * in finally, so later tests see the started status again. The fetcher test runs a local HTTP
 * server on a free loopback port. It answers every path with 5000 bytes, status 404 for /missing
 * and 200 otherwise, and counts requests.
 */
package app.cyrerel;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {

    @Test
    public void factoryMakesATrackerForTheWebViewOnlyOnceTheSdkStarted() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The tracker must hold the very WebView it was built for, which assertSame checks by
        // identity.
        WebAdTracker tracker = new WebAdTrackerFactory().createTracker(webView);
        assertSame(webView, ((WebViewTracker) tracker).webView);

        SdkStatus started = SdkRegistry.status;
        // Building the factory itself must throw when the status is not started. The fail call
        // raises an AssertionError, which the catch does not take, so the finally block still
        // restores the saved status.
        SdkRegistry.status = new SdkStatus(false);
        try {
            new WebAdTrackerFactory();
            fail("built without a started SDK");
        } catch (TrackerException expected) {
        } finally {
            SdkRegistry.status = started;
        }
    }

    @Test
    public void callWithFallbackGivesTheFallbackOnlyWhenTheValueThrows() throws Exception {
        WebAdTrackerFactory factory = new WebAdTrackerFactory();
        assertEquals("value", factory.callWithFallback(new FallbackValue<String>() {
            public String value() { return "value"; }
            public String fallback() { return "fallback"; }
        }));
        // A value() that throws must yield fallback() rather than let the exception through.
        assertEquals("fallback", factory.callWithFallback(new FallbackValue<String>() {
            public String value() { throw new IllegalStateException(); }
            public String fallback() { return "fallback"; }
        }));
    }

    @Test
    public void urlFetcherReturnsTheStartOfTheBodyAndNothingOnAnErrorStatus() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = "x".repeat(5000).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String body = UrlFetcher.fetch(base + "/page").get();
            // The server sends 5000 characters, but only a prefix of at least 1024 and under 1300
            // characters is accepted, so the fetcher must stop reading early.
            assertTrue(body.length() >= 1024 && body.length() < 1300);
            // A 404 status must give an empty result even though a body is sent with it.
            assertEmpty(UrlFetcher.fetch(base + "/missing"));

            FetchThread thread = new FetchThread(base + "/ping");
            // The counter is reset here so that only the FetchThread's requests count. Join waits
            // at most ten seconds, and exactly one request must have arrived by then.
            requests.set(0);
            thread.start();
            thread.join(10000);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding a socket and closing it gives a port with nothing listening, so a fetch from it
        // must fail to connect and give an empty result.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEmpty(UrlFetcher.fetch("http://127.0.0.1:" + closedPort + "/"));
    }

    /**
     * An empty FetchResult is one whose get throws NoSuchElementException. Any returned value
     * fails the test.
     */
    private static void assertEmpty(app.cyrerel.fetch.FetchResult<String> result) {
        try {
            result.get();
            fail("not empty");
        } catch (NoSuchElementException expected) {
        }
    }
}

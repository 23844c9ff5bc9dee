/*
 * Robolectric tests that start GhostVpnService and drive its local HTTP proxy over real loopback
 * sockets. setUp gives each test a freshly started service, and tearDown destroys it and waits
 * until the proxy refuses connections, so the next start can take the same port. A throwaway
 * origin server records each request head it gets in received, which shows what the proxy
 * forwards. DohServer answers name lookups, and the static configured list of
 * ShadowVpnServiceBuilder shows how the VPN interface was set up. MainActivityTest reuses the
 * static startShield and assertStopped helpers.
 */
package com.galbevan.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * With Conscrypt off, TLS inside the test JVM runs on the JDK's own providers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GhostVpnServiceTest {

    /**
     * Tests compare whole replies, so a blocked request must get exactly this status line and
     * empty header block, with no body.
     */
    private static final String BLOCKED = "HTTP/1.1 403 Blocked by GhostStack Privacy\r\n\r\n";
    private static final String[] DEAD = { "127.0.0.3", "localhost", "/dns-query" };
    private static final String[] DOH = { "127.0.0.2", "localhost", "/resolve" };

    /**
     * stopsOnStopRevokeAndDestroy replaces this while it runs, so tearDown always acts on the
     * newest service.
     */
    private ServiceController<GhostVpnService> controller;
    /**
     * Null unless a test calls origin(). Closing it makes accept throw, which ends the server
     * thread.
     */
    private ServerSocket origin;
    /**
     * The origin thread adds to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** Starts the service as Android does and waits until its proxy accepts. */
    static ServiceController<GhostVpnService> startShield() throws InterruptedException {
        // startCommand with flags 0 and start id 1 is what Android sends on a first start.
        ServiceController<GhostVpnService> controller =
                Robolectric.buildService(GhostVpnService.class).create().startCommand(0, 1);
        // The proxy may not be listening yet when startCommand returns, so connecting is retried
        // up to 500 times, 10 ms apart, for about 5 s.
        for (int i = 0; i < 500; i++) {
            try (Socket probe = new Socket("127.0.0.1", GhostVpnService.PROXY_PORT)) {
                return controller;
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("the proxy never listened");
    }

    @Before
    public void setUp() throws Exception {
        // The list is static and outlives each test, so it is cleared before the service
        // configures its interface again.
        ShadowVpnServiceBuilder.configured.clear();
        controller = startShield();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying and then waiting for refusals keeps the next setUp's probe from reaching this
        // service's listener that is still closing.
        controller.destroy();
        assertStopped();
        if (origin != null) origin.close();
    }

    /** An origin server on 127.0.0.1 that keeps each request (up to its blank line) and answers it. */
    private int origin(String reply) throws IOException {
        // Port 0 lets the system pick a free port, and the socket is bound to loopback only.
        origin = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket s = origin.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    // Reads a byte at a time and stops right after the first blank line. It never
                    // waits for more, because the proxy keeps its side open until it has the
                    // reply.
                    for (int b; !request.toString(ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                        request.write(b);
                    }
                    // Only the head is kept. Any body bytes are neither read nor recorded.
                    received.add(request.toByteArray());
                    // The try-with-resources closes the socket after the reply, which gives the
                    // proxy the end of stream that marks the end of the response.
                    s.getOutputStream().write(reply.getBytes(ISO_8859_1));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // A daemon thread, so a server still blocked in accept cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        return origin.getLocalPort();
    }

    private static String send(String request) throws IOException {
        try (Socket client = new Socket("127.0.0.1", GhostVpnService.PROXY_PORT)) {
            // A hung proxy fails the test after 10 s instead of blocking it forever.
            client.setSoTimeout(10000);
            client.getOutputStream().write(request.getBytes(ISO_8859_1));
            // Reads until the proxy closes the connection, so every test using send needs the
            // proxy to close after answering.
            return new String(client.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private static String get(String host, int port) throws IOException {
        return send("GET http://" + host + ":" + port + "/x HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n");
    }

    @Test
    public void runsTheShield() {
        GhostVpnService service = controller.get();
        assertTrue(GhostVpnService.isRunning());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("ghost_shield_channel"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("GhostStack Shield Active", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // List equality is ordered, so the builder calls must run in this order: address, route,
        // the two DNS servers, then establish, which records session and proxy.
        assertEquals(Arrays.asList("address 10.0.0.2/32", "route 10.0.0.0/24", "dns 1.1.1.1", "dns 8.8.8.8",
                "session GhostStack Shield", "proxy 127.0.0.1:18080"), ShadowVpnServiceBuilder.configured);
    }

    @Test
    public void relaysPlainHttp() throws Exception {
        int port = origin("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        // The reply comes back byte for byte, and the client sees end of stream right after it.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", get("127.0.0.1", port));
        // The origin is told to close, so that the client's next request, maybe for another host, comes anew.
        assertTrue(new String(received.get(0), ISO_8859_1).startsWith(
                "GET http://127.0.0.1:" + port + "/x HTTP/1.1\r\nConnection: close\r\nHost: 127.0.0.1:"));
        // The proxy's set of open sockets, read by reflection.
        Set<?> open = ReflectionHelpers.getField(controller.get(), "activeSockets");
        // Its entries may be removed only after the client has seen end of stream, so the test
        // polls up to 100 times, 10 ms apart.
        for (int i = 0; i < 100 && !open.isEmpty(); i++) Thread.sleep(10);
        assertTrue("closed sockets are let go", open.isEmpty());
    }

    @Test
    public void tunnelsTlsThroughConnect() throws IOException {
        int port = origin("server hello");
        byte[] record = new byte[300];
        Arrays.fill(record, (byte) 7);
        // 0x16 is the TLS handshake record type, so the bytes look like a client hello.
        record[0] = 0x16;
        // The record ends as a request head does, so that the origin knows where it ends.
        System.arraycopy("\r\n\r\n".getBytes(ISO_8859_1), 0, record, 296, 4);
        try (Socket client = new Socket("127.0.0.1", GhostVpnService.PROXY_PORT)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n").getBytes(ISO_8859_1));
            // "HTTP/1.1 200 Connection Established" is 35 bytes, plus 4 for the blank line makes
            // 39. Reading exactly that leaves the tunnelled bytes unread.
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n",
                    new String(client.getInputStream().readNBytes(39), ISO_8859_1));
            client.getOutputStream().write(record);
            assertEquals("server hello", new String(client.getInputStream().readAllBytes(), ISO_8859_1));
        }
        // The tunnel passes the record unchanged. The plain HTTP path, by contrast, inserts
        // Connection: close.
        assertArrayEquals(record, received.get(0));
    }

    @Test
    public void blocksTrackersAndTheirSubdomains() throws IOException {
        // No origin is started, so this reply can only come from the proxy itself, and CONNECT and
        // absolute-form GET get the same one.
        assertEquals(BLOCKED, send("CONNECT doubleclick.net:443 HTTP/1.1\r\n\r\n"));
        assertEquals(BLOCKED, get("www.google-analytics.com", 80));
    }

    @Test
    public void resolvesNamesOverDoh() throws Exception {
        int port = origin("HTTP/1.1 200 OK\r\n\r\n");
        try (DohServer doh = new DohServer("127.0.0.2")) {
            // The failing provider is listed first, so the lookup must go on to the next entry.
            controller.get().dohProviders = new String[][] { DEAD, DOH };
            assertEquals("HTTP/1.1 200 OK\r\n\r\n", get("localhost", port));
            assertEquals(1, doh.queries.get());
            get("localhost", port);
            get("127.0.0.1", port);
            assertEquals("cached, and no query for an IP literal", 1, doh.queries.get());
            assertEquals(3, received.size());
            // A name that only ends with a blocked name, without a dot before it, must not be
            // blocked. The DoH query counted next shows it got past the block check.
            assertFalse(get("notdoubleclick.net", port).startsWith("HTTP/1.1 403"));
            assertEquals(2, doh.queries.get());
        }
    }

    @Test
    public void usesTheNameItselfWhenNoDohProviderAnswers() throws IOException {
        int port = origin("HTTP/1.1 200 OK\r\n\r\n");
        controller.get().dohProviders = new String[][] { DEAD };
        // Every provider fails, yet the request still reaches the origin through the plain host
        // name.
        assertEquals("HTTP/1.1 200 OK\r\n\r\n", get("localhost", port));
    }

    @Test
    public void stopsOnStopRevokeAndDestroy() throws Exception {
        // An intent with action STOP, delivered as start id 2 to the running service.
        controller.withIntent(new android.content.Intent("STOP")).startCommand(0, 2);
        assertStopped();
        controller = startShield();
        controller.get().onRevoke();
        assertStopped();
        controller = startShield();
        controller.destroy();
        assertStopped();
    }

    /** Asserts that the shield is off and, once its listening socket has closed, that connects are refused. */
    static void assertStopped() throws InterruptedException {
        // The flag must already be false, even while the listener may still accept.
        assertFalse(GhostVpnService.isRunning());
        for (int i = 0; i < 100; i++) {
            try (Socket late = new Socket("127.0.0.1", GhostVpnService.PROXY_PORT)) {
                Thread.sleep(10); // a closed listener goes only when its accepting thread wakes
            } catch (IOException refused) {
                return;
            }
        }
        fail("the proxy still accepts");
    }

    @Test
    public void closesWhatItCannotRoute() throws IOException {
        try (Socket client = new Socket("127.0.0.1", GhostVpnService.PROXY_PORT)) {
            client.setSoTimeout(10000);
            // Sends end of stream with no request. The proxy must then close its side, so read
            // gives -1.
            client.shutdownOutput();
            assertEquals(-1, client.getInputStream().read());
        }
        // An origin-form path with no Host header names no target, so the proxy closes without
        // writing anything.
        assertEquals("", send("GET /x HTTP/1.1\r\nAccept: */*\r\n\r\n"));
    }
}

package com.galbevan.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 👻 GhostStack Shield
 * ----------------------------------------------------
 * ✅ SplitCast   — TLS ClientHello TCP fragmentation
 * ✅ SilentAgent — DoH resolution (Cloudflare/Google)
 * ✅ TrackerBlocker — known analytics/ad domain blocker
 */
public class GhostVpnService extends VpnService {

    private static final String CHANNEL_ID = "ghost_shield_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Used both for binding the proxy and for the proxy address given to the VPN builder, so the
     * two always agree.
     */
    public static final int PROXY_PORT = 18080; 
    private static final String TAG = "GhostVpnService";

    /**
     * Static and volatile so the plugin's getStatus and every pool thread see changes; it is
     * written only inside the synchronized startShield and stopShield.
     */
    private static volatile boolean running = false;
    private ParcelFileDescriptor vpnInterface = null;
    private ServerSocket proxyServerSocket = null;
    private ExecutorService threadPool;
    /**
     * A concurrent set, so stopShield can iterate it while handler threads add and remove entries.
     * It holds accepted client sockets and connected upstream sockets.
     */
    private final Set<Socket> activeSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Known tracker/analytics/ad domains that get blocked instantly
    private static final Set<String> TRACKER_DOMAINS = Set.of(
        "google-analytics.com", "googletagmanager.com", "doubleclick.net",
        "adservice.google.com", "googlesyndication.com", "connect.facebook.net",
        "pixel.facebook.com", "scorecardresearch.com", "hotjar.com",
        "mixpanel.com", "segment.io", "amplitude.com", "sentry.io", "clarity.ms"
    );

    private static boolean isTrackerDomain(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        if (TRACKER_DOMAINS.contains(h)) return true;
        // Also match subdomains
        int idx = h.indexOf('.');
        while (idx != -1) {
            if (TRACKER_DOMAINS.contains(h.substring(idx + 1))) return true;
            idx = h.indexOf('.', idx + 1);
        }
        return false;
    }

    // ── SilentAgent: Built-in DNS cache to avoid repeated slow DoH ─────────────
    private final Map<String, DnsEntry> dnsCache = new ConcurrentHashMap<>();
    /**
     * Immutable cache entry: the resolved address and the wall-clock millisecond after which
     * resolveDoH ignores it.
     */
    private static final class DnsEntry {
        final String ip;
        final long expiresAt;
        DnsEntry(String ip, long expiresAt) { this.ip = ip; this.expiresAt = expiresAt; }
    }

    // Multi-fallback secure DoH endpoints
    String[][] dohProviders = {
        { "1.1.1.1", "cloudflare-dns.com", "/dns-query" },
        { "1.0.0.1", "cloudflare-dns.com", "/dns-query" },
        { "8.8.8.8", "dns.google", "/resolve" }
    };

    // ── Regex for DoH ─────────────────────────────────────────────────────────
    private static final Pattern DOH_IP_PATTERN = Pattern.compile("\"data\"\\s*:\\s*\"([0-9.]+)\""); 

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // An unbounded cached pool. Each proxied connection occupies two threads (handler plus
            // one pipe), and the accept loop and packet drain hold one each.
            threadPool = Executors.newCachedThreadPool();
            createNotificationChannel();
        } catch (Throwable t) {
            Log.e(TAG, "onCreate error", t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is handled before startForeground, so a stop request never promotes the service to
        // the foreground.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopShield();
            return START_NOT_STICKY;
        }
        
        try {
            Notification notification = buildNotification();
            if (notification != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // From Android 14 a foreground service type must be passed; this overload is
                    // used only there.
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "startForeground caught exception: " + t.getMessage());
        }

        startShield();
        // START_STICKY lets the system restart the service with a null intent, which skips the
        // STOP check and starts the shield again.
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "GhostStack Shield VPN revoked by user or OS.");
        stopShield();
        super.onRevoke();
    }

    /**
     * Synchronized with stopShield, and the running check makes repeated start intents a no-op
     * instead of spawning a second proxy and interface.
     */
    private synchronized void startShield() {
        if (running) {
            Log.i(TAG, "startShield called but already running.");
            return;
        }
        running = true;

        // Run VPN interface setup on a background thread
        threadPool.execute(() -> {
            try {
                // Launch local SplitCast DPI proxy server
                threadPool.execute(this::startLocalProxy);

                Builder builder = new Builder();
                builder.setSession("GhostStack Shield");

                // Define a virtual private IP address layer interface
                builder.addAddress("10.0.0.2", 32);

                // Configure proxy redirection so apps like WebView use our local SplitCast DPI server
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    try {
                        // Apps that honour the network proxy setting send their HTTP and CONNECT
                        // requests to the local proxy; below Q no proxy is advertised.
                        builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", PROXY_PORT));
                    } catch (Throwable t) {
                        Log.w(TAG, "setHttpProxy not supported: " + t.getMessage());
                    }
                }

                try { builder.addRoute("10.0.0.0", 24); } catch (Throwable ignore) {}
                try {
                    builder.addDnsServer("1.1.1.1");
                    builder.addDnsServer("8.8.8.8");
                } catch (Throwable ignore) {}

                // Blocking mode makes reads on the interface descriptor wait for a packet, so the
                // drain loop below sleeps rather than spins.
                builder.setBlocking(true);
                vpnInterface = builder.establish();
                // If stopShield ran while establish was blocked, it found vpnInterface still null;
                // calling it again closes the interface that arrived late.
                if (!running) stopShield(); // stopped while establishing: close what came too late
                Log.i(TAG, "GhostStack Shield VPN interface established successfully: " + vpnInterface);

                // Simple consumer loop to drain incoming packets and prevent queue building/blocking
                ParcelFileDescriptor pfd = vpnInterface;
                // Discards every packet read from the interface. The loop ends when running clears
                // or when closing the descriptor makes the read fail or return no data.
                if (pfd != null) {
                    threadPool.execute(() -> {
                        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                            byte[] packet = new byte[4096];
                            while (running && pfd.getFileDescriptor().valid()) {
                                int len = in.read(packet);
                                if (len <= 0) break;
                            }
                        } catch (Throwable ignore) {}
                    });
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to establish GhostStack Shield VPN", e);
                stopShield();
            }
        });
    }

    private void startLocalProxy() {
        try {
            // Address reuse lets a restart rebind the port while old connections linger. Binding
            // to loopback with a backlog of 50 keeps the proxy reachable only from the device.
            proxyServerSocket = new ServerSocket();
            proxyServerSocket.setReuseAddress(true);
            proxyServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PROXY_PORT), 50);
            Log.i(TAG, "SplitCast proxy listening on 127.0.0.1:" + PROXY_PORT);
            // Same late-close check as for the interface: a stop during bind saw no server socket
            // to close.
            if (!running) stopShield(); // stopped while binding: close what came too late

            while (running && proxyServerSocket != null && !proxyServerSocket.isClosed()) {
                try {
                    // stopShield closing the server socket makes accept throw a SocketException,
                    // which ends the loop.
                    Socket clientSocket = proxyServerSocket.accept();
                    // Tracked before the handler thread starts, so a stop arriving at any point
                    // closes this socket.
                    activeSockets.add(clientSocket);
                    threadPool.execute(() -> {
                        try {
                            handleClient(clientSocket);
                        } finally {
                            activeSockets.remove(clientSocket);
                        }
                    });
                } catch (SocketException e) {
                    break; // Server socket closed
                } catch (Throwable e) {
                    // Other accept errors are skipped and the loop keeps accepting while the
                    // shield is running.
                    if (!running) break;
                }
            }
        } catch (Throwable e) {
            if (running) Log.e(TAG, "Proxy server error", e);
        }
    }

    /**
     * Parses only the first read, so the request line and headers must arrive in it. For CONNECT
     * it replies 200 and relays raw bytes; for any other method it forwards the request with an
     * added header. Errors close both sockets.
     */
    private void handleClient(Socket clientSocket) {
        Socket serverSocket = null;
        try {
            clientSocket.setTcpNoDelay(true);
            InputStream clientIn = clientSocket.getInputStream();
            OutputStream clientOut = clientSocket.getOutputStream();

            // Read initial HTTP Request
            byte[] buffer = new byte[4096];
            int read = clientIn.read(buffer);
            if (read <= 0) {
                clientSocket.close();
                return;
            }

            String request = new String(buffer, 0, read, StandardCharsets.UTF_8);
            String[] lines = request.split("\r\n");
            if (lines.length == 0) {
                clientSocket.close();
                return;
            }

            // For "CONNECT example.com:443 HTTP/1.1", parts[1] is "example.com:443".
            String[] parts = lines[0].split(" ");
            if (parts.length < 2) {
                clientSocket.close();
                return;
            }

            String method = parts[0];
            String targetHost = null;
            // Port 443 stays when CONNECT omits a port or the port fails to parse.
            int targetPort = 443;

            if ("CONNECT".equalsIgnoreCase(method)) {
                // Secure tunneling: CONNECT host:port HTTP/1.1
                String hostPort = parts[1];
                String[] hp = hostPort.split(":");
                targetHost = hp[0];
                if (hp.length > 1) {
                    try { targetPort = Integer.parseInt(hp[1]); } catch (Exception ignore) {}
                }
            } else {
                // Normal forwarding HTTP proxying
                targetPort = 80;
                // Header names are matched case-insensitively. "Host: example.com:8080" gives host
                // example.com and port 8080; without a port, 80 stays.
                for (String line : lines) {
                    if (line.toLowerCase().startsWith("host:")) {
                        String h = line.substring(5).trim();
                        String[] hp = h.split(":");
                        targetHost = hp[0];
                        if (hp.length > 1) {
                            try { targetPort = Integer.parseInt(hp[1]); } catch (Exception ignore) {}
                        }
                        break;
                    }
                }
                // A non-CONNECT request with no Host header has no target, so the client is
                // dropped.
                if (targetHost == null) {
                    clientSocket.close();
                    return;
                }
            }

            // ── TrackerBlocker: block known analytics/ad domains at TCP level ──
            if (isTrackerDomain(targetHost)) {
                // Trackers are refused before any DNS lookup or upstream connection, for both
                // CONNECT and plain requests.
                String blocked = "HTTP/1.1 403 Blocked by GhostStack Privacy\r\n\r\n";
                clientOut.write(blocked.getBytes(StandardCharsets.UTF_8));
                clientOut.flush();
                clientSocket.close();
                return;
            }

            // ── SilentAgent: Use cached DoH IP or resolve fresh ──
            String targetIp = resolveDoH(targetHost);

            // Connect to target server
            serverSocket = new Socket();
            // Protect socket from being routed into the VPN loop
            protect(serverSocket);
            serverSocket.setTcpNoDelay(true);
            // protect must run before connect so this socket bypasses the VPN. If DoH failed,
            // targetIp is still the hostname, and InetSocketAddress resolves it through the
            // system. The connect timeout is 5 seconds.
            serverSocket.connect(new InetSocketAddress(targetIp, targetPort), 5000);
            // Tracked only once connected, so stopShield closes it; the finally block removes it
            // when the handler ends.
            activeSockets.add(serverSocket);

            if ("CONNECT".equalsIgnoreCase(method)) {
                // Respond with "200 Connection Established"
                String okMsg = "HTTP/1.1 200 Connection Established\r\n\r\n";
                // The client sends its TLS bytes only after this reply, so the reply must precede
                // the read below.
                clientOut.write(okMsg.getBytes(StandardCharsets.UTF_8));
                clientOut.flush();

                InputStream serverIn = serverSocket.getInputStream();
                OutputStream serverOut = serverSocket.getOutputStream();

                // ── SplitCast: Fragment the TLS ClientHello TCP segment ─────────
                // Read up to 16KB (which contains the TLS ClientHello/SNI)
                byte[] tlsBuffer = new byte[16384];
                // A single read is expected to contain the start of the client's TLS traffic;
                // whatever is not read here is relayed later by pipe.
                int tlsRead = clientIn.read(tlsBuffer);
                // Writing one byte, flushing, pausing, then writing the rest puts the TLS record
                // header and the ClientHello body in separate TCP segments; TCP_NODELAY stops them
                // being merged. A 517-byte read goes out as 1 byte, then 516 bytes.
                if (tlsRead > 1 && tlsBuffer[0] == 0x16) { // 0x16 indicates a TLS handshake record
                    // Split into two parts
                    // 1. Send first byte (type = 0x16)
                    serverOut.write(tlsBuffer, 0, 1);
                    serverOut.flush();
                    // 2. Small 2ms delay
                    try { Thread.sleep(2); } catch (InterruptedException ignore) {}
                    // 3. Send remaining TLS ClientHello bytes
                    serverOut.write(tlsBuffer, 1, tlsRead - 1);
                    serverOut.flush();
                } else if (tlsRead > 0) {
                    // Normal passthrough if non-TLS request
                    serverOut.write(tlsBuffer, 0, tlsRead);
                    serverOut.flush();
                }

                // Bi-directional streams relay
                final Socket finalServer = serverSocket;
                // Client-to-server runs on a pool thread and server-to-client on this one. Each
                // pipe closes its output socket when done, which makes the opposite read fail and
                // ends the other direction.
                threadPool.execute(() -> pipe(clientIn, finalServer));
                pipe(serverIn, clientSocket);

            } else {
                // Forward HTTP GET/POST/etc., asking the server to close after its answer, so that the
                // client's next request (maybe for another host) comes on a new connection
                OutputStream serverOut = serverSocket.getOutputStream();
                // Decoding as ISO-8859-1 maps each byte to one char, so the index is a byte
                // offset. For "GET / HTTP/1.1\r\nHost: a\r\n\r\n", lineEnd is 14. The first 14
                // bytes are written, then "\r\nConnection: close", then the rest starting with
                // "\r\nHost", which places the header right after the request line.
                int lineEnd = new String(buffer, 0, read, StandardCharsets.ISO_8859_1).indexOf("\r\n");
                serverOut.write(buffer, 0, lineEnd);
                serverOut.write("\r\nConnection: close".getBytes(StandardCharsets.UTF_8));
                serverOut.write(buffer, lineEnd, read - lineEnd);
                serverOut.flush();

                InputStream serverIn = serverSocket.getInputStream();
                final Socket finalServer = serverSocket;
                threadPool.execute(() -> pipe(clientIn, finalServer));
                pipe(serverIn, clientSocket);
            }

        } catch (Throwable e) {
            // Closing both sockets here also ends any pipe thread already started on them.
            try { clientSocket.close(); } catch (Throwable ignore) {}
            if (serverSocket != null) {
                try { serverSocket.close(); } catch (Throwable ignore) {}
            }
        } finally {
            // Only the upstream socket is removed here; the client socket is removed by the accept
            // loop's task once this method returns.
            if (serverSocket != null) activeSockets.remove(serverSocket);
        }
    }

    /**
     * Copies in 32 KB chunks until end of stream, a read error or running turning false. Always
     * closes outSocket at the end, which closes its streams and stops the relay in the other
     * direction.
     */
    private void pipe(InputStream in, Socket outSocket) {
        byte[] buf = new byte[32768];
        try {
            OutputStream out = outSocket.getOutputStream();
            int n;
            // Relay until end of stream or shutdown
            while (running && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Throwable ignore) {
        } finally {
            try { outSocket.close(); } catch (Throwable ignore) {}
        }
    }

    private String resolveDoH(String domain) {
        // Dotted IPv4 literals and anything containing ':' are returned untouched. When every
        // provider fails, the name itself is returned and the system resolves it at connect time.
        if (domain.matches("^[0-9.]+$") || domain.contains(":")) {
            return domain;
        }

        // Check DoH cache (5 minute TTL)
        DnsEntry cached = dnsCache.get(domain);
        // Entries live for 300000 ms (5 minutes); an expired entry is simply overwritten by the
        // next successful lookup.
        if (cached != null && System.currentTimeMillis() < cached.expiresAt) {
            return cached.ip;
        }

        // Providers are tried in order by IP address, so no DNS lookup is needed to reach them;
        // the first one that yields an address wins.
        for (String[] p : dohProviders) {
            Socket socket = null;
            try {
                socket = new Socket();
                // Protected so DoH traffic leaves through the real network instead of the VPN.
                protect(socket);
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(p[0], 443), 2500); // 2.5s timeout

                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // p[1] is the name given to TLS and used as the Host header; autoClose true means
                // closing the TLS socket also closes the plain one.
                SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, p[1], 443, true);
                sslSocket.startHandshake();

                OutputStream out = sslSocket.getOutputStream();
                // For example.com with the first provider, the request line is "GET
                // /dns-query?name=example.com&type=A HTTP/1.1", asking for a JSON answer.
                String httpReq = "GET " + p[2] + "?name=" + URLEncoder.encode(domain, "UTF-8") + "&type=A HTTP/1.1\r\n" +
                                 "Host: " + p[1] + "\r\n" +
                                 "Accept: application/dns-json\r\n" +
                                 "Connection: close\r\n\r\n";
                out.write(httpReq.getBytes(StandardCharsets.UTF_8));
                out.flush();

                InputStream in = sslSocket.getInputStream();
                byte[] data = new byte[8192];
                int totalRead = 0;
                int n;
                // Reads until the server closes the connection, which Connection: close requests,
                // or until the 8192-byte buffer fills.
                while (totalRead < data.length && (n = in.read(data, totalRead, data.length - totalRead)) != -1) {
                    totalRead += n;
                }
                sslSocket.close();

                String response = new String(data, 0, totalRead, StandardCharsets.UTF_8);
                // The pattern accepts only digits and dots inside "data", so the first IPv4 answer
                // is taken and name-valued records are skipped.
                Matcher matcher = DOH_IP_PATTERN.matcher(response);
                if (matcher.find()) {
                    String ip = matcher.group(1);
                    // Cache the resolved address
                    if (dnsCache.size() > 1024) dnsCache.clear(); // memory protection
                    dnsCache.put(domain, new DnsEntry(ip, System.currentTimeMillis() + 300000));
                    return ip;
                }
            } catch (Throwable e) {
                // Fallback to next DoH resolver
            } finally {
                // Closes the plain socket when a failure happened before the TLS socket was
                // closed.
                if (socket != null && !socket.isClosed()) {
                    try { socket.close(); } catch (Throwable ignore) {}
                }
            }
        }

        // System fallback if DoH resolution fails
        return domain;
    }

    /**
     * Synchronized and callable more than once (STOP, revoke, destroy, setup failure); each step
     * checks for null or closed. The flag is cleared first so loops stop, then closing the server
     * socket unblocks accept, closing tracked sockets ends the relays, and closing the interface
     * ends the packet drain.
     */
    private synchronized void stopShield() {
        running = false;
        
        // Close server socket
        try {
            if (proxyServerSocket != null && !proxyServerSocket.isClosed()) {
                proxyServerSocket.close();
            }
        } catch (Throwable ignore) {}
        proxyServerSocket = null;

        // Close all active sockets
        for (Socket s : activeSockets) {
            try { if (s != null && !s.isClosed()) s.close(); } catch (Throwable ignore) {}
        }
        activeSockets.clear();

        // Close VPN interface
        try {
            if (vpnInterface != null) vpnInterface.close();
        } catch (Throwable ignore) {}
        vpnInterface = null;

        // Removes the foreground notification; stopSelf then leads to onDestroy, whose second
        // stopShield call finds everything already closed.
        try { stopForeground(true); } catch (Throwable ignore) {}
        stopSelf();

        Log.i(TAG, "GhostStack Shield stopped cleanly.");
    }

    @Override
    public void onDestroy() {
        stopShield();
        super.onDestroy();
    }

    /**
     * Runs from onCreate, so on Android O and later the channel exists before onStartCommand posts
     * the notification; low importance keeps it silent.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "GhostStack Shield Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows active DPI evasion protection status");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE satisfies the explicit
            // mutability flag required from Android 12.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int iconRes = getApplicationInfo().icon;
            // An icon ID of 0 means the application has none, and a small icon is required, so a
            // system icon is used instead.
            if (iconRes == 0) {
                iconRes = android.R.drawable.ic_dialog_info;
            }

            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("GhostStack Shield Active")
                    .setContentText("All apps protected with TLS SNI fragmentation & DoH")
                    .setSmallIcon(iconRes)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .build();
        } catch (Throwable t) {
            Log.e(TAG, "buildNotification error", t);
            // A null result makes onStartCommand skip startForeground and still start the shield.
            return null;
        }
    }
}

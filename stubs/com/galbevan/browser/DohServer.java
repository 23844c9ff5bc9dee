/*
 * Serves DNS JSON over HTTPS on port 443 of one address and counts the queries. Every path is
 * answered alike, the type parameter is ignored, and only IPv4 records from this machine's
 * resolver come back, with TTL fixed at 300, whereas a real resolver answers the requested type
 * with real TTLs.
 */
package com.galbevan.browser;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public DoH resolvers: an HTTPS server on a loopback address, port 443, that answers
 * the DNS-JSON queries GET /dns-query and GET /resolve (?name=N&type=A) with the A records that this
 * machine's own resolver gives for N, and counts the queries it served. Its key is the test JVM's
 * trust store (javax.net.ssl.trustStore), which the build makes.
 */
public class DohServer implements AutoCloseable {

    final AtomicInteger queries = new AtomicInteger();
    private final HttpsServer server;

    public DohServer(String address) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = URLDecoder.decode(query.replaceAll(".*name=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            queries.incrementAndGet();
            StringBuilder answer = new StringBuilder();
            try {
                for (InetAddress a : InetAddress.getAllByName(name)) {
                    if (!(a instanceof Inet4Address)) continue;
                    if (answer.length() > 0) answer.append(',');
                    answer.append("{\"name\":\"").append(name).append("\",\"type\":1,\"TTL\":300,\"data\":\"")
                            .append(a.getHostAddress()).append("\"}");
                }
            } catch (java.net.UnknownHostException ignore) {
            }
            byte[] body = ("{\"Status\":" + (answer.length() > 0 ? 0 : 3) + ",\"Answer\":[" + answer + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

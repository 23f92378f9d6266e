/*
 * Stand-in for the outside servers the app reaches over https (the RSS feed, later the log
 * uploads): one HTTPS server on this machine, port 443, that answers for the app's own host names.
 * The app's URLs stay as written: the JVM resolves those names through the hosts file named by
 * -Djdk.net.hosts.file (set in the pom), which this class writes, and trusts the certificate this
 * class makes with keytool (javax.net.ssl.trustStore, also set in the pom). Each JVM picks its own
 * loopback address (127.0.x.y), so that runs side by side don't compete for the port.
 */
package com.garmevel.traxxaslink.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    /** The host names the app's URLs name. */
    private static final String[] kHosts = {"garmevel.com", "uploads.example", "appdist.example", "tag.server.example"};
    private static final char[] kPassword = "stand-in".toCharArray();

    private static StandInServer instance;

    private final HttpsServer server;
    /** "host/path" -> handler; the Host header picks the site. */
    private final Map<String, HttpHandler> routes = new HashMap<>();

    private StandInServer() throws Exception {
        File keyStore = new File(System.getProperty("javax.net.ssl.trustStore"));
        if (!keyStore.exists()) {
            makeCertificate(keyStore);
        }
        Random random = new Random();
        InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, (byte) (1 + random.nextInt(250)), (byte) (1 + random.nextInt(250))});
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : kHosts) {
            hosts.append(address.getHostAddress()).append(' ').append(host).append('\n');
        }
        Files.writeString(new File(System.getProperty("jdk.net.hosts.file")).toPath(), hosts);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, kPassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, kPassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // the JVM may have read its trust store before the certificate was made: trust it from here
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::route);
        server.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized StandInServer get() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    /** Answers requests for https://host/path with the handler. */
    public synchronized void route(String host, String path, HttpHandler handler) {
        routes.put(host + path, handler);
    }

    /** Serves a file's bytes, as read at each request, at https://host/path. */
    public void serveFile(String host, String path, File file, String contentType) {
        route(host, path, exchange -> respond(exchange, 200, contentType, Files.readAllBytes(file.toPath())));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler;
        synchronized (this) {
            handler = routes.get(host + exchange.getRequestURI().getPath());
        }
        if (handler == null) {
            respond(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            handler.handle(exchange);
        }
    }

    /** A self-signed certificate for the stand-in's host names, used as key and trust store. */
    private static void makeCertificate(File keyStore) throws Exception {
        keyStore.getParentFile().mkdirs();
        StringBuilder san = new StringBuilder();
        for (String host : kHosts) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-dname", "CN=" + kHosts[0], "-ext", san.toString(), "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(kPassword), "-keypass", new String(kPassword))
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }
}

/*
 * Stand-in for the launcher's three servers (auth.example, downloads.example and
 * cache.downloads.example), which can't be reached here. stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file, points those names at 127.0.0.1, where this starts one HTTPS server on port
 * 443 with a self-signed certificate for the three names (made by the JDK's keytool under target/)
 * and makes this JVM trust it. Requests are handed to AuthStub or FileStub by their Host header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers {
    /** The running server is kept in the system properties, so every class loader sees it. */
    private static final String RUNNING = "stubs.server";
    private static final char[] PASSWORD = "stub-password".toCharArray();

    private StubServers() {}

    /** Serves the folder that the stubs.dir property names, else stubs/. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) return;
        File root = new File(System.getProperty("stubs.dir", "stubs"));
        SSLContext tls = tlsContext();
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        AuthStub auth = new AuthStub(new File(root, "auth/data.json"));
        FileStub files = new FileStub(new File(root, "www"));
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                if ("auth.example".equals(host)) {
                    auth.handle(exchange);
                } else {
                    files.handle(host, exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"message\":\"stub error\"}");
            } finally {
                System.out.println("stub: " + exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                        + " -> " + exchange.getResponseCode());
                exchange.close();
            }
        });
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Takes the stand-ins down, as when the device is offline. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) ((HttpsServer) server).stop(0);
    }

    private static SSLContext tlsContext() throws Exception {
        File store = new File("target/stub-tls.p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=auth.example",
                    "-ext", "SAN=dns:auth.example,dns:downloads.example,dns:cache.downloads.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

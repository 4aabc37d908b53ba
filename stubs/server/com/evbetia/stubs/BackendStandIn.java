/*
 * Stand-in for the player's backend servers (content, reports, devices, onboarding, upgrades): a small local
 * HTTP(S) server for the start command and the tests. A GET is answered with the file at the same path under the
 * content folder (the query string is not part of the file name; a file that starts with { or [ is JSON), or 404.
 * Every POST or PUT is recorded (method, path, query, body) and answered with the file at its path when there is
 * one, else with an empty 200. Answers queued for a path (see {@link #queue}) come first, once each. The devices
 * service keeps the registered device (see {@link #devicesService}). A PUT is answered with the MD5 of its body as
 * ETag, as S3 answers an object upload; an S3 SDK's aws-chunked body is recorded decoded.
 * "@URL@" in a served file becomes the stand-in's URL, so that content made for a run can name it (its port is random).
 * The bug-report service's login is answered with a session cookie, and a submit without it is refused (401).
 * On port 443 with stubs/hosts as the JVM's hosts file, it also stands in for https hosts whose URLs take no port
 * (api.twitter.com).
 */
package com.evbetia.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendStandIn {

    public static class Request {
        public final String method, path, query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final Path content;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Deque<byte[]>> queued = new HashMap<>();
    private static final String DEVICES = "/DevicesService/api/player/device";
    private final Map<String, String> device = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private static final String LOGIN = "/api/auth/in", SUBMIT = "/bugreport/submit";
    private final String session = "SESSION=" + UUID.randomUUID();

    /**
     * Plain HTTP on a free loopback port.
     */
    public BackendStandIn(Path content) throws IOException {
        this(content, null);
    }

    /**
     * HTTPS when tls is given (see {@link #selfSignedTls}), on a free loopback port.
     */
    public BackendStandIn(Path content, SSLContext tls) throws IOException {
        this(content, tls, 0);
    }

    /**
     * On the given loopback port (0: a free one), e.g. 443 for an https host whose URL takes no port.
     */
    public BackendStandIn(Path content, SSLContext tls, int port) throws IOException {
        this.content = content.toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Queues a JSON answer for the next request to path (any method), e.g. a device with pending actions.
     */
    public void queue(String path, String json) {
        synchronized (queued) {
            queued.computeIfAbsent(path, p -> new ArrayDeque<>()).add(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers requests to path only after ms (0: at once); requests are answered one at a time, so the others wait too.
     */
    public void delay(String path, long ms) {
        delays.put(path, ms);
    }

    /**
     * Sets the screen the devices service gives the device, as an operator does in the backend's console.
     */
    public void assignScreen(String screenKey) {
        device.put("screenKey", "\"" + screenKey + "\"");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length")) {
            body = awsChunkedData(body);
        }
        if ("PUT".equals(method)) {
            exchange.getResponseHeaders().set("ETag", "\"" + DigestUtils.md5Hex(body) + "\"");
        }
        if ("POST".equals(method) && path.equals(LOGIN)) {
            setCookie(exchange.getResponseHeaders(), session + "; Path=/; HttpOnly");
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean refused = path.equals(SUBMIT) && (cookie == null || !cookie.contains(session));
        requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(), body));
        try {
            Thread.sleep(delays.getOrDefault(path, 0L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Path file = content.resolve(path.replaceFirst("^/+", "")).normalize();
        byte[] next;
        synchronized (queued) {
            next = queued.containsKey(path) ? queued.get(path).poll() : null;
        }
        byte[] kept = devicesService(method, path, exchange.getRequestURI().getQuery(), body);
        if (next == null) {
            next = kept;
        }
        boolean found = next != null || file.startsWith(content) && Files.isRegularFile(file) && !refused;
        byte[] answer = next != null ? next : found ? Files.readAllBytes(file) : new byte[0];
        if (next == null && found) {
            answer = new String(answer, StandardCharsets.ISO_8859_1).replace("@URL@", url()).getBytes(StandardCharsets.ISO_8859_1);
        }
        int status = refused ? 401 : found || !"GET".equals(method) ? 200 : 404;
        if (next != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (found) {
            String type = Files.probeContentType(file);
            boolean json = file.toString().endsWith(".json") || answer.length > 0 && (answer[0] == '{' || answer[0] == '[');
            exchange.getResponseHeaders().set("Content-Type", type != null ? type
                    : json ? "application/json" : "application/octet-stream");
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Sets Set-Cookie under that exact name: Headers would write "Set-cookie", which the JDK's header map (unlike
     * Android's) doesn't find as "Set-Cookie". Its field needs --add-opens jdk.httpserver/com.sun.net.httpserver.
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(Headers headers, String cookie) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(headers)).put("Set-Cookie", Collections.singletonList(cookie));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * The data of an aws-chunked body: chunks of "hex size;chunk-signature=...\r\n" data "\r\n", ended by size 0.
     */
    private static byte[] awsChunkedData(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int eol = new String(body, at, body.length - at, StandardCharsets.ISO_8859_1).indexOf("\r\n") + at;
            int size = Integer.parseInt(new String(body, at, eol - at, StandardCharsets.ISO_8859_1).split(";")[0], 16);
            if (size == 0) {
                break;
            }
            data.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
        return data.toByteArray();
    }

    /**
     * Keeps the device's name (from register and update) and the screen it plays (from playOnDevice), and answers
     * a GET of the device with them (the device's routes are files under its path, so it can't be a file itself).
     */
    private byte[] devicesService(String method, String path, String query, byte[] body) {
        Matcher name = Pattern.compile("\"deviceName\":(\"[^\"]*\")").matcher(new String(body, StandardCharsets.UTF_8));
        if ((path.equals(DEVICES + "/register") || path.equals(DEVICES + "/update")) && name.find()) {
            device.put("deviceName", name.group(1));
        }
        Matcher screen = Pattern.compile("(?:^|&)screenKey=([^&]*)").matcher(query != null ? query : "");
        if (path.equals(DEVICES + "/playOnDevice") && screen.find()) {
            device.put("screenKey", "\"" + screen.group(1) + "\"");
        }
        if (!"GET".equals(method) || !path.equals(DEVICES) || !device.containsKey("deviceName")) {
            return null;
        }
        return ("{\"enabled\":true,\"deviceName\":" + device.get("deviceName") + ",\"screenKey\":"
                + device.getOrDefault("screenKey", "null") + "}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A TLS context with a new self-signed certificate for 127.0.0.1 and api.twitter.com (made with the JDK's
     * keytool in dir), which also becomes the trusted one for HttpsURLConnection and the default trust store in this
     * JVM, so that the player's https URLs reach the stand-in.
     */
    public static SSLContext selfSignedTls(File dir) throws Exception {
        File store = new File(dir, "backend-standin.p12");
        char[] pass = "standin".toCharArray();
        Files.deleteIfExists(store.toPath());
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext",
                "SAN=ip:127.0.0.1,dns:api.twitter.com", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        SSLContext.setDefault(context);
        // clients that build their own trust managers (OkHttp) read the default trust store
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }
}

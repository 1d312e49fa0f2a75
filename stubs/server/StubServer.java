/*
 * Stand-in for the app's backend (the PHP routes user.php, member.php, community.php, response.php and
 * system.php under /AppServer/), written for this project so the app has a server to talk to here.
 * JDK com.sun.net.httpserver + Gson, data kept in memory; reference data from /server/data.json.
 * This file is the HTTP plumbing; Backend.java holds the data and the routes.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    static final String PREFIX = "/AppServer/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static boolean running;
    private static HttpServer server;

    private StubServer() {
    }

    /**
     * Starts the server on 127.0.0.1:port. A second call in the same JVM is a no-op, and so is a
     * port that is already bound (the server is taken to be running there).
     */
    public static synchronized void start(int port) {
        if (running) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            final Backend backend = new Backend(loadData());
            s.createContext(PREFIX, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(backend, exchange);
                }
            });
            s.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // the port is taken: the server is already running there
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = true;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println(server != null
                ? "StubServer: http://127.0.0.1:" + port + PREFIX
                : "StubServer: port " + port + " is already in use");
        new CountDownLatch(1).await();
    }

    static JsonObject loadData() {
        InputStream in = StubServer.class.getResourceAsStream("/server/data.json");
        if (in == null) {
            throw new IllegalStateException("/server/data.json is not on the class path");
        }
        try {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void serve(Backend backend, HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Backend.Req r = new Backend.Req();
            r.method = ex.getRequestMethod().toUpperCase();
            Headers h = ex.getRequestHeaders();
            r.token = nz(h.getFirst("AccessToken")).trim();
            r.lat = nz(h.getFirst("Latitude")).trim();
            r.lng = nz(h.getFirst("Longitude")).trim();
            String host = h.getFirst("Host");
            r.base = "http://" + (host == null || host.isEmpty()
                    ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host) + PREFIX;
            String path = ex.getRequestURI().getRawPath();
            path = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
            String[] seg = path.split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i].replace("+", "%2B"));
            }
            r.seg = seg;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        r.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
            r.raw = readAll(ex.getRequestBody());
            Object result = backend.handle(r);
            if (result instanceof Backend.Blob) {
                type = ((Backend.Blob) result).type;
                out = ((Backend.Blob) result).data;
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Backend.ApiError e) {
            status = e.status;
            out = message(e.getMessage());
        } catch (JsonParseException e) {
            status = 400;
            out = message("请求数据格式错误");
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = message("服务器内部错误");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        ex.close();
    }

    static byte[] message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}

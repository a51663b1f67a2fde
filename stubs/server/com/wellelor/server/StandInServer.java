/*
 * Stand-in for the app's own server, which cannot be had. A small HTTP server on localhost (JDK
 * com.sun.net.httpserver) that does the real work behind the endpoints the app calls, with the
 * JSON shapes the app's code sends and reads: {"response": {"result", "message", ...},
 * "object": ...}. State is kept in memory (see Store). Endpoints are registered one handler per
 * path (see AccountApi, ServiceApi); a later area adds its own class and registers it here.
 */
package com.wellelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: a router from path prefixes to handlers, started with {@link #start(int)} or
 * {@link #main(String[])}.
 */
public final class StandInServer {

    /** Handles the requests of one path. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    static {
        AccountApi.register();
        ServiceApi.register();
        ProfileApi.register();
        SignInApi.register();
        RecordsApi.register();
        NewsApi.register();
        ClinicApi.register();
        MarketingApi.register();
        SubmissionApi.register();
        ReportApi.register();
        TbpApi.register();
        PrescriptionApi.register();
    }

    private final HttpServer http;
    private final ExecutorService pool;

    private StandInServer(HttpServer http) {
        this.http = http;
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /**
     * Registers the handler of a path. A request goes to the handler with the longest path that
     * begins its own path.
     */
    public static synchronized void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    /**
     * Starts a server on 127.0.0.1.
     * @param port port, or 0 for a free one; a free port has four digits, as the app accepts only
     *             such addresses as its server URL
     */
    public static StandInServer start(int port) throws IOException {
        if (port != 0) {
            return new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        }
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            try {
                return new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 1024 + random.nextInt(8976)), 0));
            } catch (BindException e) {
                if (attempt > 100) throw e;
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts on 8080 (or args[0]) and serves until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    /**
     * Adds an account with a password.
     * @param role 1 patient, 2 doctor (the numbers the app sends at login)
     * @return the account's ssid
     */
    public static int addAccount(String email, String password, int role) {
        return Store.addAccount(email, password, role).ssid;
    }

    /** Forgets all state. */
    public static void reset() {
        Store.reset();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Handler handler = find(request.path);
            reply = handler == null ? Reply.fail(404, "Not found.", "not_found") : handler.handle(request);
        } catch (Reply.Failure failure) {
            reply = failure.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.fail(500, "Server error: " + e, "server_error");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        if (!head && reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static synchronized Handler find(String path) {
        String best = null;
        for (String prefix : ROUTES.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : ROUTES.get(best);
    }
}

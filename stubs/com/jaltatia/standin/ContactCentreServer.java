/*
 * Serves every path from one handler, which picks the reply by method and path; sessions and
 * issued tokens stay in memory until the process ends.
 */
package com.jaltatia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the contact-centre server, which is not part of this project. On 127.0.0.1 it
 * serves the AMC REST API that the customer SDK uses: POST to the sessions path creates a session
 * with a new work request id and the route point this server was given, and answers 201 with
 * both as JSON; DELETE of sessions path + "/" + id removes that session (204, or 404 when it is
 * unknown). It also issues authorization tokens for the app: GET on the token path answers a new
 * token. Any other request answers 404.
 */
public class ContactCentreServer {
    public static final String SESSIONS_PATH = "/services/JaltatiaMobileCommunications/sessions";
    public static final String TOKEN_PATH = "/token";

    private final HttpServer mServer;
    private final String mRoutePoint;
    private final AtomicLong mNextWorkRequestId = new AtomicLong(1000);
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mTokens = new ConcurrentHashMap<>();

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     * @param routePoint the route point that every created session is given
     */
    public ContactCentreServer(int port, String routePoint) throws IOException {
        mRoutePoint = routePoint;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * @return the sessions not yet deleted, work request id to the JSON body they were created with
     */
    public Map<String, String> getSessions() {
        return mSessions;
    }

    /**
     * @return whether this server issued the token
     */
    public boolean isIssued(String token) {
        return token != null && mTokens.containsKey(token);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(method) && SESSIONS_PATH.equals(path)) {
            String workRequestId = Long.toString(mNextWorkRequestId.incrementAndGet());
            mSessions.put(workRequestId, body);
            send(exchange, 201, "{\"workRequestId\":\"" + workRequestId + "\",\"amcRoutepoint\":\"" + mRoutePoint + "\"}");
        } else if ("DELETE".equals(method) && path.startsWith(SESSIONS_PATH + "/")) {
            boolean known = mSessions.remove(path.substring(SESSIONS_PATH.length() + 1)) != null;
            send(exchange, known ? 204 : 404, null);
        } else if ("GET".equals(method) && TOKEN_PATH.equals(path)) {
            String token = UUID.randomUUID().toString();
            mTokens.put(token, Boolean.TRUE);
            send(exchange, 200, token);
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * Runs the server until the process ends: [port] [route point].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        ContactCentreServer server = new ContactCentreServer(port, args.length > 1 ? args[1] : "7001");
        System.out.println("Contact-centre stand-in on 127.0.0.1:" + server.getPort());
    }
}

package com.zalsavan.actions.executors;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A JDK HttpServer on a free loopback port that records each request. Paths starting with
 * /fail answer 503, /missing answers 404, /uri answers the raw request URI as plain text, any other path answers
 * {@code {"hit": n}} with n the request's number.
 */
public final class LoopbackHttpServer implements AutoCloseable {

    public record Seen(String method, String uri, String body, com.sun.net.httpserver.Headers headers) { }

    /**
     * The server's thread writes this list while the test reads it, so it has to be concurrent.
     */
    public final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoopbackHttpServer() throws IOException {
        // Port 0 asks the OS for a free port. A backlog of 0 leaves the queue length to the
        // system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uri = ex.getRequestURI().toString();
            seen.add(new Seen(ex.getRequestMethod(), uri, body, ex.getRequestHeaders()));
            int status = uri.startsWith("/fail") ? 503 : uri.startsWith("/missing") ? 404 : 200;
            // seen.size() is taken after the add, so the first request gets {"hit":1}. /missing
            // still answers this body, with a 404.
            String reply = uri.startsWith("/fail") ? "down" : uri.startsWith("/uri") ? uri : "{\"hit\":" + seen.size() + "}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the response is sent fixed-length.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in flight.
        server.stop(0);
    }
}

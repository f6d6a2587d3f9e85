/*
 * Loopback HTTP server on a system-chosen port whose single handler answers every path. It sends
 * the fixed body with status 200 for the configured path and an empty 404 for any other, always
 * with the given Content-Type.
 */
package com.cydevia.lagukangenband;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on the loopback address that answers one path with fixed content. */
final class LocalServer implements AutoCloseable {
    /**
     * Counts every request, 404s included.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    LocalServer(String path, String contentType, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // HttpServer treats -1 as no body. An empty body on the found path passes 0, which
            // HttpServer treats as a body of unknown length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

package com.evnotro.gharsenikaltehi;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The content server of the tests: an in-process HTTP server on a free localhost port. */
final class TestServer {
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Answers path with the handler and gives its url. */
    String handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Answers path with the status, content type and body, and gives its url. */
    String serve(String path, int status, String type, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    void stop() {
        server.stop(0);
    }
}
